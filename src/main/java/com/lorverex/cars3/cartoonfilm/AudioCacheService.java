package com.lorverex.cars3.cartoonfilm;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.lorverex.cars3.cartoonfilm.CacheItem.Status;

import java.io.File;
import java.util.ArrayList;

/**
 * Owns the audio cache map and drives three background workers (FileDownloader, AudioCacheSaver,
 * AudioCacheLoader), all of which report back by broadcast. It also implements CacheMap itself by
 * delegating to the current map, so callers holding this service keep working when a load replaces
 * that map.
 */
public class AudioCacheService extends Service implements CacheMap
{
    /**
     * Audio Cache Data Manager
     */
    CacheMap cache;

    /**
     * Set only when a load this service started reports LOADED. onDestroy saves back to this file;
     * while it is empty, that final save is skipped because startSaver rejects an empty name.
     */
    String loadedFilename = "";

    /**
     * When non-empty, this load is started as soon as the current save ends, whether it was saved,
     * cancelled or failed. It is cleared once a loader for the same file has been started.
     */
    String pendingLoadFilename = "";

    /**
     * StatusListener of change status
     */
    private CacheMap.StatusListener listener;

    private boolean saving;

    /**
     * Empty means no save is being tracked. It is used both to drop a repeated request and to
     * match the saver's broadcasts; broadcasts for any other filename are ignored.
     */
    private String savingFilename;

    private boolean loading;

    /**
     * Empty means no load is being tracked. It works the same way as savingFilename, for loader
     * broadcasts.
     */
    private String loadingFilename;

    private final Handler handler;

    private AudioCacheSaverReceiver saverReceiver;

    private AudioCacheLoaderReceiver loaderReceiver;

    private FileDownloaderReceiver downloaderReceiver;

    public AudioCacheService()
    {
        // Initialize Audio Cache Data Manager
        cache = new AudioCacheMap();

        handler = new Handler();
    }

    @Override
    public void onCreate()
    {
        // The listener below needs a real map, so a null map or the shared EMPTY instance is
        // replaced first.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }

        // Receive status changes of the cache items
        cache.setListener(new StatusListener()
        {
            @Override
            public void onStatusChanged(final String fileName, final Status status)
            {
                AudioCacheService.this.broadcastStatus(fileName, status);

                if (listener != null) {
                    listener.onStatusChanged(fileName, status);
                }
            }
        });

        // Receive FileDownloader Broadcasting
        if (downloaderReceiver == null)
        {
            IntentFilter filterDownloaded = new IntentFilter("com.lorverex.cars3.cartoonfilm.FileDownloader.broadcast.DOWNLOADED");
            // Needed to receive downloading event
            filterDownloaded.addAction("com.lorverex.cars3.cartoonfilm.FileDownloader.broadcast.DOWNLOADING");
            // Needed to receive cancelled event
            filterDownloaded.addAction("com.lorverex.cars3.cartoonfilm.FileDownloader.broadcast.CANCELLED");
            // Needed to receive error event
            filterDownloaded.addAction("com.lorverex.cars3.cartoonfilm.FileDownloader.broadcast.ERROR");
            // Set the default category
            filterDownloaded.addCategory(Intent.CATEGORY_DEFAULT);
            // Create the BroadcastReceiver
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                this.registerAppReceiver(downloaderReceiver, filterDownloaded);
            }
        }

        // Receive AudioSave Broadcasting
        if (saverReceiver == null)
        {
            final IntentFilter filterSaved = new IntentFilter("com.lorverex.cars3.cartoonfilm.AudioCacheSaver.broadcast.SAVED");
            // Needed to receive cancelled event
            filterSaved.addAction("com.lorverex.cars3.cartoonfilm.AudioCacheSaver.broadcast.CANCELLED");
            // Needed to receive error event
            filterSaved.addAction("com.lorverex.cars3.cartoonfilm.AudioCacheSaver.broadcast.ERROR");
            // Set the default category
            filterSaved.addCategory(Intent.CATEGORY_DEFAULT);
            // Create the BroadcastReceiver
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                this.registerAppReceiver(saverReceiver, filterSaved);
                // Clear Flag
                saving = false;
                savingFilename = "";
            }
        }

        // Receive AudioLoad Broadcasting
        if (loaderReceiver == null)
        {
            final IntentFilter filterLoaded = new IntentFilter("com.lorverex.cars3.cartoonfilm.AudioCacheLoader.broadcast.LOADED");
            // Needed to receive cancelled event
            filterLoaded.addAction("com.lorverex.cars3.cartoonfilm.AudioCacheLoader.broadcast.CANCELLED");
            // Needed to receive error event
            filterLoaded.addAction("com.lorverex.cars3.cartoonfilm.AudioCacheLoader.broadcast.ERROR");
            // Set the default category
            filterLoaded.addCategory(Intent.CATEGORY_DEFAULT);
            // Create the BroadcastReceiver
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                this.registerAppReceiver(loaderReceiver, filterLoaded);
                // Clear Flag
                loading = false;
                loadingFilename = "";
            }
        }
    } // onCreate()

    /**
     * Register a receiver for broadcasts sent from within this application
     *
     * @param receiver
     * @param filter
     */
    private void registerAppReceiver(final BroadcastReceiver receiver, final IntentFilter filter)
    {
        // The flag argument exists only from API 33. With RECEIVER_NOT_EXPORTED, broadcasts from
        // other apps do not reach these receivers; older versions take no flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        else {
            this.registerReceiver(receiver, filter);
        }
    } // registerAppReceiver()

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Every start intent must carry an action. With START_NOT_STICKY the system does not
        // restart the service with a null intent.
        final String action = intent.getAction();

        // START only needs the service to exist; all setup happens in onCreate.
        if (action.equals(AudioCacheService.ACTION_START)) {
            // Do nothing
        }

        // Save hash and cache items
        else if (action.equals(AudioCacheService.ACTION_SAVE_CACHE))
        {
            String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);

            // A missing or empty filename falls back to DEFAULT_CACHE_FILENAME; the load branch
            // below does the same.
            if (filename == null || filename.length() == 0) {
                filename = AudioCacheService.DEFAULT_CACHE_FILENAME;
            }

            // Start Save hash and cache items
            this.startSaver(filename);
        }

        // Load saved hash and cache items
        else if (action.equals(AudioCacheService.ACTION_LOAD_CACHE))
        {
            String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);

            if (filename == null || filename.length() == 0) {
                filename = AudioCacheService.DEFAULT_CACHE_FILENAME;
            }

            // Start load saved hash and cache items
            this.startLoader(filename);
        }

        // Add item to hash
        else if (action.equals(AudioCacheService.ACTION_SET_ITEM))
        {
            final String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            final String path = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);

            // A missing or empty uri or path changes nothing; the item is cached when its file exists
            if (uri != null && uri.length() > 0 && path != null && path.length() > 0)
            {
                this.setPath(uri, path);
                this.setCached(uri, new File(path).exists());
            }
        }

        // Start new downloading task
        else if (action.equals(AudioCacheService.ACTION_DOWNLOAD))
        {
            final String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            // Both flags default to false when the extra is absent.
            final boolean overwrite = intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false);
            final boolean autoPlay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTO_PLAY, false);

            this.download(uri, overwrite, autoPlay);
        }

        // Start new deleting task
        else if (action.equals(AudioCacheService.ACTION_DELETE))
        {
            final String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);

            this.deleteCachedFile(uri);
        }

        // Don't restart the service if it's killed
        return Service.START_NOT_STICKY;
    } // onStartCommand()

    /**
     * Save Audio Cache to the given file
     *
     * @param filename
     */
    final void startSaver(final String filename)
    {
        // Filename and cache instance are required
        if (filename == null || filename.length() == 0 || this.cache == null) {
            return;
        }

        // Return if same request in saving
        if (filename.equals(savingFilename)) {
            return;
        }

        // Create Intent for startSaver Service
        final Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
        // Specify Cache Audio to save
        intent.putExtra(EXTRA_AUDIO_CACHE, ((AudioCacheMap) this.cache));
        // Specify Cache Filename to save
        intent.putExtra(EXTRA_FILENAME, filename);

        // Service Saving Flag
        saving = true;
        savingFilename = filename;

        // Start saving in background
        AudioCacheService.this.startService(intent);
    } // startSaver()

    /**
     * Load Audio Cache from the given file
     *
     * @param filename
     */
    final void startLoader(final String filename)
    {
        // Filename and cache instance are required
        if (filename == null || filename.length() == 0 || this.cache == null) {
            return;
        }

        // Return if same request in loading
        if (filename.equals(loadingFilename)) {
            // A load already running for this file is not started again.
            return;
        }

        // A load asked for during a save waits for that save to end
        if (saving) {
            pendingLoadFilename = filename;
            return;
        }

        // Create Intent for startLoader Service
        final Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
        // Specify Cache Filename to load
        intent.putExtra(EXTRA_FILENAME, filename);

        // Service Loading Flag
        loading = true;
        loadingFilename = filename;

        // Start loading in background
        AudioCacheService.this.startService(intent);

        // Drop the pending load of the same file
        if (filename.equals(pendingLoadFilename)) {
            pendingLoadFilename = "";
        }
    } // startLoader()

    /**
     * Request FileDownloader to download the file, unless it is already in cache
     *
     * @param uri
     * @param overwrite
     * @param autoPlay
     * @return true if the file is ready or the download was requested
     */
    public final boolean download(final String uri, final boolean overwrite, final boolean autoPlay)
    {
        // The method returns true once the file is found ready or a download has been queued. It
        // returns false for a null map, a null or empty uri, or storage that cannot be written; in
        // those cases no status is changed.
        if (cache != null && uri != null && uri.length() > 0)
        {
            // Already downloaded file is ready to play
            if (!overwrite && cache.isCached(uri))
            {
                final String path = cache.getPath(uri);

                if (new File(path).exists())
                {
                    // No download is needed here. The item is marked READY and ALREADY_IN_CACHE
                    // carries the existing path and the caller's autoPlay flag.
                    cache.setStatus(uri, Status.READY);

                    final Intent intent = new Intent();
                    intent.setAction(ACTION_BROADCAST_ALREADY_IN_CACHE);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FROM_URI, uri);
                    intent.putExtra(EXTRA_TO_PATH, path);
                    intent.putExtra(EXTRA_AUTO_PLAY, autoPlay);

                    // Asynchronous broadcast
                    sendBroadcast(intent);
                    return true;
                }
            }

            if (StorageUtils.isWritable())
            {
                // QUEUED is set before anything else, so listeners see the request even before the
                // downloader starts.
                cache.setStatus(uri, Status.QUEUED);

                // The directory must exist before the downloader writes into it. The result is
                // ignored because mkdirs also returns false when the directory already exists.
                new File(cache.getCacheDirectory()).mkdirs();

                // A new path is generated on every queued download and replaces any path stored
                // earlier for this uri.
                final String path = cache.generatePath(uri);
                cache.setPath(uri, path);

                final Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, uri);
                intent.putExtra(EXTRA_TO_PATH, cache.getPath(uri));
                intent.putExtra("com.lorverex.cars3.cartoonfilm.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra(EXTRA_AUTO_PLAY, autoPlay);
                // The downloader is always told not to overwrite. The caller's overwrite flag only
                // bypasses the cache check above.
                intent.putExtra(EXTRA_OVERWRITE, false);

                // Web pages are not accepted as audio
                final ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.lorverex.cars3.cartoonfilm.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                // Start downloading in background
                startService(intent);
                return true;
            }
        }

        return false;
    } // download()

    /**
     * Delete the cached file of the uri
     *
     * @param uri
     * @return false if the file is not in cache or storage is not available
     */
    public final boolean deleteCachedFile(final String uri)
    {
        boolean result = true;

        // The method returns false only when one of these checks fails. It returns true even when
        // the stored path is empty, in which case nothing is deleted and the record is left
        // unchanged.
        if (cache != null && uri != null && uri.length() > 0 && StorageUtils.isWritable() && cache.isCached(uri))
        {
            final String path = cache.getPath(uri);

            if (path != null && path.length() > 0)
            {
                if (new File(path).exists())
                {
                    // Deletion runs in the background, and the cache is updated only from the
                    // callback. The uri and path are captured here for that callback.
                    new FileDeleteTask(new FileDeleteTask.Listener()
                    {
                        @Override
                        public final void onDeleted(boolean deleted)
                        {
                            if (deleted)
                            {
                                // The cached flag is cleared so a later download() does not take
                                // the already-in-cache branch.
                                AudioCacheService.this.cache.setCached(uri, false);
                                AudioCacheService.this.cache.setStatus(uri, Status.READY);

                                final Intent intent = new Intent();
                                intent.setAction(ACTION_BROADCAST_DELETED);
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                intent.putExtra(EXTRA_FROM_URI, uri);
                                intent.putExtra(EXTRA_TO_PATH, path);

                                // Asynchronous broadcast
                                AudioCacheService.this.sendBroadcast(intent);
                            }
                            else
                            {
                                // This error carries the uri in EXTRA_FILE and the text in
                                // EXTRA_ERROR_MESSAGE.
                                final String errorMessage = AudioCacheService.this.getString(R.string.unable_to_delete_file, path);

                                final Intent intent = new Intent();
                                intent.setAction(ACTION_BROADCAST_ERROR);
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
                                intent.putExtra(EXTRA_FILE, uri);

                                // Asynchronous broadcast
                                AudioCacheService.this.sendBroadcast(intent);
                            }
                        }
                    }).execute(path);
                }
                else
                {
                    // File is already gone
                    cache.setCached(uri, false);
                    cache.setStatus(uri, Status.READY);
                }
            }
        }
        else {
            result = false;
        }

        return result;
    } // deleteCachedFile()

    /**
     * Broadcast receiver for receiving status updates from the FileDownloader
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        // Called when the BroadcastReceiver gets an Intent it's registered to receive
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.lorverex.cars3.cartoonfilm.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                final String uri = intent.getStringExtra(EXTRA_FROM_URI);

                // Is file been registered in cache
                if (uri != null && uri.length() > 0 && AudioCacheService.this.cache.contains(uri))
                {
                    final String path = intent.getStringExtra(EXTRA_TO_PATH);

                    AudioCacheService.this.cache.setStatus(uri, Status.DOWNLOADING);

                    final Intent downloading = new Intent();
                    downloading.setAction(ACTION_BROADCAST_MEDIA_DOWNLOADING);
                    downloading.addCategory(Intent.CATEGORY_DEFAULT);
                    downloading.putExtra(EXTRA_FROM_URI, uri);
                    downloading.putExtra(EXTRA_TO_PATH, path);

                    // Asynchronous broadcast
                    AudioCacheService.this.sendBroadcast(downloading);
                }
            }

            if ("com.lorverex.cars3.cartoonfilm.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                final String uri = intent.getStringExtra(EXTRA_FROM_URI);

                // Is file been registered in cache
                if (uri != null && uri.length() > 0 && AudioCacheService.this.cache.contains(uri))
                {
                    final String path = intent.getStringExtra(EXTRA_TO_PATH);

                    // The cached flag is set before the status, so a listener reacting to
                    // DOWNLOADED already finds isCached true.
                    AudioCacheService.this.cache.setCached(uri, true);
                    AudioCacheService.this.cache.setStatus(uri, Status.DOWNLOADED);

                    // Auto play by default will be false if not specify
                    final boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTO_PLAY, false);

                    final Intent downloaded = new Intent();
                    downloaded.setAction(ACTION_BROADCAST_MEDIA_DOWNLOADED);
                    downloaded.addCategory(Intent.CATEGORY_DEFAULT);
                    downloaded.putExtra(EXTRA_FROM_URI, uri);
                    downloaded.putExtra(EXTRA_TO_PATH, path);
                    downloaded.putExtra(EXTRA_AUTO_PLAY, autoPlay);

                    // Asynchronous broadcast
                    AudioCacheService.this.sendBroadcast(downloaded);
                }
            }

            else if ("com.lorverex.cars3.cartoonfilm.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                final String uri = intent.getStringExtra(EXTRA_FROM_URI);

                // Is file been registered in cache
                if (uri != null && uri.length() > 0 && AudioCacheService.this.cache.contains(uri))
                {
                    AudioCacheService.this.cache.setStatus(uri, Status.CANCELLED);
                }
            }

            else if ("com.lorverex.cars3.cartoonfilm.FileDownloader.broadcast.ERROR".equals(action))
            {
                final String uri = intent.getStringExtra(EXTRA_FROM_URI);

                // Is file been registered in cache
                if (uri != null && uri.length() > 0 && AudioCacheService.this.cache.contains(uri))
                {
                    AudioCacheService.this.cache.setStatus(uri, Status.ERROR);

                    final String errMsg = intent.getStringExtra(EXTRA_ERROR_MESSAGE);

                    // The message goes in EXTRA_ERROR_MESSAGE and the uri in EXTRA_FILE. Without a
                    // message, a generic error with an empty EXTRA_FILE is sent instead.
                    if (errMsg != null && errMsg.length() > 0) {
                        final Intent error = new Intent();
                        error.setAction(ACTION_BROADCAST_ERROR);
                        error.addCategory(Intent.CATEGORY_DEFAULT);
                        error.putExtra(EXTRA_ERROR_MESSAGE, errMsg);
                        error.putExtra(EXTRA_FILE, uri);

                        // Asynchronous broadcast
                        AudioCacheService.this.sendBroadcast(error);
                    }
                    else {
                        // Asynchronous broadcast
                        AudioCacheService.this.broadcastError();
                    }
                }
            }

        } // onReceive

    } // class FileDownloaderReceiver

    /**
     * Broadcast receiver for receiving status updates from the AudioCacheSaver
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        // Called when the BroadcastReceiver gets an Intent it's registered to receive
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.lorverex.cars3.cartoonfilm.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Only the save currently tracked is answered; results of a replaced or finished
                // save are ignored.
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename))
                {
                    final Intent saved = new Intent();
                    saved.setAction(ACTION_BROADCAST_SAVED);
                    saved.addCategory(Intent.CATEGORY_DEFAULT);
                    saved.putExtra(EXTRA_FILENAME, filename);

                    // Asynchronous broadcast
                    AudioCacheService.this.sendBroadcast(saved);

                    // Clear Flag
                    saving = false;
                    savingFilename = "";

                    // Start loading if a load request is pending
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0)
                    {
                        AudioCacheService.this.startLoader(pendingLoadFilename);

                        // startLoader already clears a pending load of the same file; this clears
                        // it in every case.
                        pendingLoadFilename = "";
                    }
                }
            }

            else if ("com.lorverex.cars3.cartoonfilm.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                if (filename != null && filename.equals(AudioCacheService.this.savingFilename))
                {
                    // Asynchronous broadcast
                    AudioCacheService.this.broadcastCancelled(filename);

                    // Clear Flag
                    saving = false;
                    savingFilename = "";

                    // Start loading if a load request is pending
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0)
                    {
                        AudioCacheService.this.startLoader(pendingLoadFilename);

                        pendingLoadFilename = "";
                    }
                }
            }

            else if ("com.lorverex.cars3.cartoonfilm.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                if (filename != null && filename.equals(AudioCacheService.this.savingFilename))
                {
                    // Asynchronous broadcast
                    AudioCacheService.this.broadcastError();

                    // Clear Flag
                    saving = false;
                    savingFilename = "";

                    // Start loading if a load request is pending
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0)
                    {
                        AudioCacheService.this.startLoader(pendingLoadFilename);

                        pendingLoadFilename = "";
                    }
                }
            }

        } // onReceive

    } // class AudioCacheSaverReceiver

    /**
     * Broadcast receiver for receiving status updates from the AudioCacheLoader
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        // Called when the BroadcastReceiver gets an Intent it's registered to receive
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.lorverex.cars3.cartoonfilm.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                if (filename != null && filename.equals(AudioCacheService.this.loadingFilename))
                {
                    // This filename is recorded so onDestroy writes the cache back to the file it
                    // came from.
                    AudioCacheService.this.loadedFilename = filename;

                    // The LOADED broadcast must carry an AudioCacheMap under the extra key used
                    // when saving. It replaces the whole map, and items known only to the old map
                    // are gone from then on.
                    AudioCacheService.this.cache = ((AudioCacheMap) intent.getParcelableExtra(EXTRA_AUDIO_CACHE));

                    if (filename.equals(pendingLoadFilename)) {
                        pendingLoadFilename = "";
                    }

                    // The new map starts without the forwarding listener, so it is attached again
                    // here; without it, status changes would no longer be broadcast.
                    AudioCacheService.this.cache.setListener(new StatusListener()
                    {
                        @Override
                        public void onStatusChanged(final String fileName, final Status status)
                        {
                            AudioCacheService.this.broadcastStatus(fileName, status);

                            if (listener != null) {
                                listener.onStatusChanged(fileName, status);
                            }
                        }
                    });

                    final Intent loaded = new Intent();
                    loaded.setAction(ACTION_BROADCAST_LOADED);
                    loaded.addCategory(Intent.CATEGORY_DEFAULT);
                    loaded.putExtra(EXTRA_FILENAME, filename);

                    // Asynchronous broadcast
                    AudioCacheService.this.sendBroadcast(loaded);

                    // Clear Flag
                    loading = false;
                    loadingFilename = "";
                }
            }

            else if ("com.lorverex.cars3.cartoonfilm.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                if (filename != null && filename.equals(AudioCacheService.this.loadingFilename))
                {
                    // Asynchronous broadcast
                    AudioCacheService.this.broadcastCancelled(filename);

                    // Clear Flag
                    loading = false;
                    loadingFilename = "";
                }
            }

            else if ("com.lorverex.cars3.cartoonfilm.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                if (filename != null && filename.equals(AudioCacheService.this.loadingFilename))
                {
                    // Asynchronous broadcast
                    AudioCacheService.this.broadcastError();

                    // Clear Flag
                    loading = false;
                    loadingFilename = "";
                }
            }

        } // onReceive

    } // class AudioCacheLoaderReceiver

    @Override
    public IBinder onBind(Intent intent)
    {
        // The binder is built from this service typed as CacheMap, so bound clients go through the
        // delegating methods below rather than a map that a load might replace.
        return new ServiceBinder<CacheMap>(this);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true asks the system to call onRebind when clients bind again.
        return true;
    }

    /**
     * @param filename
     * @param status
     */
    final void broadcastStatus(final String filename, final Status status)
    {
        // Set new intent with the specific action
        final Intent intent = new Intent();
        // Add the action to the intent
        intent.setAction(ACTION_BROADCAST_STATUS_CHANGE);
        // Add the default category
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Put the status into the extended data
        intent.putExtra(EXTRA_STATUS, status.name());
        // Put the filename url into the extended data
        intent.putExtra(EXTRA_FILE, filename);

        // Broadcast intent received by activity
        sendBroadcast(intent);
    } // broadcastStatus()

    /**
     * @param filename
     */
    final void broadcastCancelled(final String filename)
    {
        // Set new intent with the specific action
        final Intent intent = new Intent();
        // Add the action to the intent
        intent.setAction(ACTION_BROADCAST_CANCELLED);
        // Add the default category
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Put the filename path url into the extended data
        intent.putExtra(EXTRA_FILENAME, filename);

        // Broadcast intent received by activity
        sendBroadcast(intent);
    } // broadcastCancelled()

    /**
     * Error Broadcasting without details
     */
    final void broadcastError()
    {
        // Set new intent with the specific action
        final Intent intent = new Intent();
        // Add the action to the intent
        intent.setAction(ACTION_BROADCAST_ERROR);
        // Add the default category to broadcast receiver
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Put the file into the extended data
        intent.putExtra(EXTRA_FILE, "");

        sendBroadcast(intent);
    } // broadcastError()

    /**
     *
     * CacheMap Interface
     *
     */

    @Override
    public final String getCacheDirectory()
    {
        // Each delegating method below returns a neutral value (empty string, empty item, false or
        // NONE) while the map is null, as it is after onDestroy. The setters then do nothing.
        if (cache != null) {
            return cache.getCacheDirectory();
        }

        return "";
    } // getCacheDirectory()

    @Override
    public final CacheItem getItem(String key)
    {
        if (cache != null) {
            return cache.getItem(key);
        }

        return CacheItem.empty();
    } // getItem()

    @Override
    public final boolean contains(String key)
    {
        if (cache != null) {
            return cache.contains(key);
        }

        return false;
    } // contains()

    @Override
    public final boolean isCached(String key)
    {
        if (cache != null) {
            return cache.isCached(key);
        }

        return false;
    } // isCached()

    @Override
    public final void setCached(String key, boolean cached)
    {
        if (cache != null) {
            cache.setCached(key, cached);
        }
    } // setCached()

    @Override
    public final void setProgress(String key, int progress)
    {
        if (cache != null) {
            cache.setProgress(key, progress);
        }
    } // setProgress()

    @Override
    public final Status getStatus(String key)
    {
        if (cache != null) {
            return cache.getStatus(key);
        }

        return Status.NONE;
    } // getStatus()

    @Override
    public final void setStatus(String key, Status status)
    {
        if (cache != null) {
            cache.setStatus(key, status);
        }
    } // setStatus()

    @Override
    public final void setStatus(String key, int progress, Status status)
    {
        if (cache != null) {
            cache.setStatus(key, progress, status);
        }
    } // setStatus()

    @Override
    public final void setPath(String key, String path)
    {
        if (cache != null) {
            cache.setPath(key, path);
        }
    } // setPath()

    @Override
    public final String getPath(String key)
    {
        if (cache != null) {
            return cache.getPath(key);
        }

        return "";
    } // getPath()

    @Override
    public final String getFileName(String key)
    {
        if (cache != null) {
            return cache.getFileName(key);
        }

        return "";
    } // getFileName()

    @Override
    public final String generatePath(String uri)
    {
        if (cache != null) {
            return cache.generatePath(uri);
        }

        return "";
    } // generatePath()

    @Override
    public final void setListener(CacheMap.StatusListener listener)
    {
        // The listener is kept here rather than given to the map. The map's own listener stays the
        // forwarding one, so this listener survives a load replacing the map.
        this.listener = listener;
    }

    @Override
    public void onDestroy()
    {
        // Unregister FileDownloaderReceiver
        if (downloaderReceiver != null)
        {
            // The receivers are unregistered first, so no results arrive while the service shuts
            // down. This includes the result of the final save below.
            this.unregisterReceiver(downloaderReceiver);

            downloaderReceiver = null;
        }

        // Unregister AudioCacheSaverReceiver
        if (saverReceiver != null)
        {
            this.unregisterReceiver(saverReceiver);

            saverReceiver = null;

            // Clear Flag
            saving = false;
            // The save tracking is cleared so the final save is not dropped as a repeat of an
            // earlier one.
            savingFilename = "";
        }

        // Unregister AudioCacheLoaderReceiver
        if (loaderReceiver != null)
        {
            this.unregisterReceiver(loaderReceiver);

            loaderReceiver = null;

            // Clear Flag
            loading = false;
            loadingFilename = "";
        }

        // Save the cache back to the file it was loaded from
        startSaver(loadedFilename);

        if (cache != null) {
            cache.setListener(null);
        }
        // From here on, the CacheMap methods return their neutral values.
        cache = null;
    } // onDestroy()

    // Name of the action sent by an Event to tell the
    // service to start
    public static final String ACTION_START = "com.lorverex.cars3.cartoonfilm.AudioCache.action.START";

    // Name of the action sent by an Event to tell the
    // service to save the cache
    public static final String ACTION_SAVE_CACHE = "com.lorverex.cars3.cartoonfilm.AudioCache.action.SAVE_CACHE";

    // Name of the action sent by an Event to tell the
    // service to load the cache
    public static final String ACTION_LOAD_CACHE = "com.lorverex.cars3.cartoonfilm.AudioCache.action.LOAD_CACHE";

    // Name of the action sent by an Event to tell the
    // service to add item to hash
    public static final String ACTION_SET_ITEM = "com.lorverex.cars3.cartoonfilm.AudioCache.action.SET_ITEM";

    // Name of the action sent by an Event to tell the
    // service to start requesting downloading service (FileDownloader) to download file
    public static final String ACTION_DOWNLOAD = "com.lorverex.cars3.cartoonfilm.AudioCache.action.DOWNLOAD";

    // Name of the action sent by an Event to tell the
    // service to delete cache
    public static final String ACTION_DELETE = "com.lorverex.cars3.cartoonfilm.AudioCache.action.DELETE";

    // Bundle extra field to indicate status of a cache item
    public static final String EXTRA_STATUS = "com.lorverex.cars3.cartoonfilm.extra.STATUS";

    // Bundle extra field to indicate the file a broadcast refers to
    public static final String EXTRA_FILE = "com.lorverex.cars3.cartoonfilm.extra.FILE";

    // Bundle extra field to indicate uri of file to download
    public static final String EXTRA_FROM_URI = "com.lorverex.cars3.cartoonfilm.extra.FROM_URI";

    // Bundle extra field to indicate path of file to download
    public static final String EXTRA_TO_PATH = "com.lorverex.cars3.cartoonfilm.extra.TO_PATH";

    // Bundle extra field to indicate the audio cache to save / load
    public static final String EXTRA_AUDIO_CACHE = "com.lorverex.cars3.cartoonfilm.extra.AUDIO_CACHE";

    // Bundle extra field to indicate the filename of audio cache file
    public static final String EXTRA_FILENAME = "com.lorverex.cars3.cartoonfilm.extra.FILENAME";

    // Bundle extra field to indicate whether to play the file once it is ready
    public static final String EXTRA_AUTO_PLAY = "com.lorverex.cars3.cartoonfilm.extra.AUTOPLAY";

    // Bundle extra field to indicate if overwrite existing item in cache
    public static final String EXTRA_OVERWRITE = "com.lorverex.cars3.cartoonfilm.extra.OVERWRITE";

    // Bundle extra field to indicate error message
    public static final String EXTRA_ERROR_MESSAGE = "com.lorverex.cars3.cartoonfilm.extra.ERROR_MESSAGE";

    // Default filename of the saved audio cache
    public static final String DEFAULT_CACHE_FILENAME = "com.lorverex.cars3.cartoonfilm_cache.dat";

    // The status of a cache item was changed
    public static final String ACTION_BROADCAST_STATUS_CHANGE = "com.lorverex.cars3.cartoonfilm.AudioCache.broadcast.STATUS_CHANGE";

    // The audio cache was saved
    public static final String ACTION_BROADCAST_SAVED = "com.lorverex.cars3.cartoonfilm.AudioCache.broadcast.SAVED";

    // The audio cache was loaded
    public static final String ACTION_BROADCAST_LOADED = "com.lorverex.cars3.cartoonfilm.AudioCache.broadcast.LOADED";

    // The download completed for specific file
    public static final String ACTION_BROADCAST_MEDIA_DOWNLOADED = "com.lorverex.cars3.cartoonfilm.AudioCache.broadcast.DOWNLOADED";

    // Saving or loading of the audio cache was cancelled
    public static final String ACTION_BROADCAST_CANCELLED = "com.lorverex.cars3.cartoonfilm.AudioCache.broadcast.CANCELLED";

    // The specific file is downloading
    public static final String ACTION_BROADCAST_MEDIA_DOWNLOADING = "com.lorverex.cars3.cartoonfilm.AudioCache.broadcast.DOWNLOADING";

    // The specific file already is in cache, ready to play
    public static final String ACTION_BROADCAST_ALREADY_IN_CACHE = "com.lorverex.cars3.cartoonfilm.AudioCache.broadcast.ALREADY_IN_CACHE";

    // Sending error information
    public static final String ACTION_BROADCAST_ERROR = "com.lorverex.cars3.cartoonfilm.AudioCache.broadcast.ERROR";

    // The file already been deleted
    public static final String ACTION_BROADCAST_DELETED = "com.lorverex.cars3.cartoonfilm.AudioCache.broadcast.DELETED";

} // class AudioCacheService
