/*
 * Checks each AudioCacheService job from end to end through AudioCacheServiceHost, which starts
 * the service and its workers as Android would. A local HTTP server on a free port answers .mp3
 * with audio, .html with a web page and everything else with 404, so downloads and refusals run
 * over real connections. Assertions read the shadow application's broadcast list, the service's
 * own CacheMap methods and the files on disk.
 */
package com.lorverex.cars3.cartoonfilm;

import static com.lorverex.cars3.cartoonfilm.AudioCacheServiceHost.intent;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Parcel;

import com.lorverex.cars3.cartoonfilm.CacheItem.Status;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One test a job, through the service as Android starts it (AudioCacheServiceHost)
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    /**
     * 20000 bytes, more than twice the downloader's 8192-byte buffer, so a download takes at least
     * three reads and writes.
     */
    private static final byte[] AUDIO = new byte[20000];

    /**
     * A new host per test, since JUnit makes a new instance for each test method.
     */
    private final AudioCacheServiceHost host = new AudioCacheServiceHost();

    private HttpServer server;

    private String base;

    @Before
    public void serve() throws Exception
    {
        // Every byte is 7, so a copied file can be compared byte for byte with assertArrayEquals.
        Arrays.fill(AUDIO, (byte) 7);

        // .mp3 is audio, .html a web page, anything else is not found
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Port 0 lets the system choose a free port, and base reads back the one bound, so tests
        // never clash over a fixed port.
        server.createContext("/", exchange -> {
            final String name = exchange.getRequestURI().getPath();
            final byte[] body = name.endsWith(".html") ? "<html></html>".getBytes() : AUDIO;
            exchange.getResponseHeaders().set("Content-Type", name.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The 404 answer still sends the audio body; only the status decides the outcome.
            exchange.sendResponseHeaders(name.endsWith(".mp3") || name.endsWith(".html") ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop()
    {
        // Stopping with delay 0 closes the port at once for the next test.
        server.stop(0);
    }

    /**
     * @return the last broadcast whose action ends with the name
     */
    private Intent last(final String name)
    {
        Intent found = null;
        for (final Intent broadcast : shadowOf(host.app).getBroadcastIntents()) {
            // Matching is on the suffix, so tests pass "AudioCache.broadcast.ERROR" or
            // "AudioCache.broadcast.DOWNLOADED" with that prefix to tell the service's result from
            // FileDownloader's broadcast of the same name. The last match wins.
            if (broadcast.getAction().endsWith(name)) {
                found = broadcast;
            }
        }
        // Fails the test, naming the suffix, when no such broadcast was sent.
        assertNotNull(name, found);
        return found;
    }

    /**
     * @return the statuses broadcast for the uri, in order
     */
    private List<String> statuses(final String uri)
    {
        final List<String> statuses = new ArrayList<>();
        for (final Intent broadcast : shadowOf(host.app).getBroadcastIntents()) {
            // Keeps only status-change broadcasts whose EXTRA_FILE is this uri.
            if (broadcast.getAction().equals(AudioCacheService.ACTION_BROADCAST_STATUS_CHANGE) && uri.equals(broadcast.getStringExtra(AudioCacheService.EXTRA_FILE))) {
                statuses.add(broadcast.getStringExtra(AudioCacheService.EXTRA_STATUS));
            }
        }
        return statuses;
    }

    private File existingFile(final String name) throws Exception
    {
        final File file = new File(host.app.getCacheDir(), name);
        // Written into the app's cache directory, so it exists before SET_ITEM points an item at
        // it.
        Files.write(file.toPath(), AUDIO);
        return file;
    }

    @Test
    public void startRegistersReceiversAndBroadcastsStatusChanges() throws Exception
    {
        host.send(intent("START"));
        // START registers three receivers with the application.
        assertEquals(3, shadowOf(host.app).getRegisteredReceivers().size());

        // The service is itself a CacheMap; a status set on it directly shows up as a broadcast
        // once the host has idled the main looper.
        host.service().setStatus("http://x/a.mp3", Status.QUEUED);
        host.runUntilQuiet();
        assertEquals(Arrays.asList("QUEUED"), statuses("http://x/a.mp3"));
    }

    @Test
    public void setItemOfAnExistingFileIsPlayedFromCache() throws Exception
    {
        final File file = existingFile("a.mp3");
        host.send(intent("SET_ITEM FROM_URI=http://x/a.mp3 TO_PATH=" + file));
        host.send(intent("DOWNLOAD FROM_URI=http://x/a.mp3 AUTOPLAY=true"));

        // A DOWNLOAD for an item whose file exists answers ALREADY_IN_CACHE with the path and
        // autoplay flag, broadcasts READY once and never starts FileDownloader.
        final Intent ready = last("ALREADY_IN_CACHE");
        assertEquals(file.getPath(), ready.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertTrue(ready.getBooleanExtra(AudioCacheService.EXTRA_AUTO_PLAY, false));
        assertEquals(Arrays.asList("READY"), statuses("http://x/a.mp3"));
        assertFalse(host.lines.toString().contains("start FileDownloader"));

        // Without a path nothing is added
        host.send(intent("SET_ITEM FROM_URI=http://x/b.mp3"));
        assertFalse(host.service().contains("http://x/b.mp3"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void boundClientReadsTheMapAndHearsChanges() throws Exception
    {
        host.send(intent("START"));
        // onBind returns a ServiceBinder whose service is the live map, so the listener set here
        // sees later changes.
        final CacheMap map = ((ServiceBinder<CacheMap>) host.service().onBind(new Intent(host.app, AudioCacheService.class))).getService();
        final List<String> heard = new ArrayList<>();
        map.setListener((file, status) -> heard.add(file + " " + status));

        final File file = existingFile("a.mp3");
        host.send(intent("SET_ITEM FROM_URI=http://x/a.mp3 TO_PATH=" + file));
        host.send(intent("DOWNLOAD FROM_URI=http://x/a.mp3"));

        assertEquals(file.getPath(), map.getItem("http://x/a.mp3").getPath());
        // The listener hears the uri with READY, exactly once.
        assertEquals(Arrays.asList("http://x/a.mp3 READY"), heard);
    }

    @Test
    public void mapKeepsEveryItemThroughAParcel()
    {
        final AudioCacheMap map = new AudioCacheMap();
        map.setPath("a", "/cache/a");
        map.setCached("a", true);
        map.setStatus("a", 40, Status.DOWNLOADED);
        map.setStatus("b", Status.ERROR);

        final Parcel parcel = Parcel.obtain();
        map.writeToParcel(parcel, 0);
        // Rewinds to the start so the creator reads what writeToParcel wrote.
        parcel.setDataPosition(0);
        final AudioCacheMap copy = AudioCacheMap.CREATOR.createFromParcel(parcel);

        assertEquals("/cache/a", copy.getPath("a"));
        assertTrue(copy.isCached("a"));
        assertEquals(40, copy.getItem("a").getProgress());
        assertEquals(Status.DOWNLOADED, copy.getStatus("a"));
        // b got its item through setStatus alone and keeps status ERROR through the parcel.
        assertEquals(Status.ERROR, copy.getStatus("b"));
    }

    @Test
    public void downloadFetchesTheFileIntoTheCache() throws Exception
    {
        final String uri = base + "/a.mp3";
        host.send(intent("DOWNLOAD FROM_URI=" + uri + " AUTOPLAY=true"));

        final Intent downloaded = last("AudioCache.broadcast.DOWNLOADED");
        assertEquals(uri, downloaded.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        assertTrue(downloaded.getBooleanExtra(AudioCacheService.EXTRA_AUTO_PLAY, false));
        // The path comes from the broadcast, and the file holds exactly the server's bytes.
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(downloaded.getStringExtra(AudioCacheService.EXTRA_TO_PATH)).toPath()));
        // Statuses arrive in the order QUEUED, DOWNLOADING, DOWNLOADED.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(uri));
        assertTrue(host.service().isCached(uri));
    }

    @Test
    public void refusedOrFailedDownloadBroadcastsErrorWithTheUri() throws Exception
    {
        // page.html is answered 200 but as text/html, and missing.ogg gets 404; both must end in
        // the service's ERROR.
        for (final String uri : new String[]{base + "/page.html", base + "/missing.ogg"})
        {
            host.send(intent("DOWNLOAD FROM_URI=" + uri));

            final Intent error = last("AudioCache.broadcast.ERROR");
            assertEquals(uri, error.getStringExtra(AudioCacheService.EXTRA_FILE));
            assertTrue(error.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE).length() > 0);
            assertEquals(Status.ERROR, host.service().getStatus(uri));
            // No file is left at the path the item was given.
            assertFalse(new File(host.service().getPath(uri)).exists());
        }
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception
    {
        final File file = existingFile("a.mp3");
        host.send(intent("SET_ITEM FROM_URI=http://x/a.mp3 TO_PATH=" + file));
        host.send(intent("DELETE FROM_URI=http://x/a.mp3"));

        // DELETED carries the uri and the path that was removed.
        final Intent deleted = last("DELETED");
        assertEquals("http://x/a.mp3", deleted.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        assertEquals(file.getPath(), deleted.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertFalse(file.exists());
        assertFalse(host.service().isCached("http://x/a.mp3"));
        // Across SET_ITEM and DELETE together, the only status change broadcast for the uri is
        // READY.
        assertEquals(Arrays.asList("READY"), statuses("http://x/a.mp3"));
    }

    @Test
    public void failedDeleteBroadcastsErrorAndKeepsTheItem() throws Exception
    {
        // A folder that is not empty can't be deleted
        final File folder = new File(host.app.getCacheDir(), "folder");
        // File.delete refuses a directory that still holds a file, so FileDeleteTask reports
        // false.
        folder.mkdirs();
        Files.write(new File(folder, "inside").toPath(), AUDIO);
        host.send(intent("SET_ITEM FROM_URI=http://x/a.mp3 TO_PATH=" + folder));
        host.send(intent("DELETE FROM_URI=http://x/a.mp3"));

        final Intent error = last("AudioCache.broadcast.ERROR");
        // The message is the app's unable_to_delete_file string formatted with the path.
        assertEquals(host.app.getString(R.string.unable_to_delete_file, folder.getPath()), error.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE));
        assertEquals("http://x/a.mp3", error.getStringExtra(AudioCacheService.EXTRA_FILE));
        // A failed delete leaves the item cached.
        assertTrue(host.service().isCached("http://x/a.mp3"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void saveThenLoadGivesEveryItemBack() throws Exception
    {
        final File file = existingFile("a.mp3");
        host.send(intent("SET_ITEM FROM_URI=http://x/a.mp3 TO_PATH=" + file));
        host.send(intent("SAVE_CACHE"));
        // c is added after the save, so the load must drop it.
        host.send(intent("SET_ITEM FROM_URI=http://x/c.mp3 TO_PATH=" + file));
        host.send(intent("LOAD_CACHE"));

        assertEquals(AudioCacheService.DEFAULT_CACHE_FILENAME, last("AudioCache.broadcast.SAVED").getStringExtra(AudioCacheService.EXTRA_FILENAME));
        assertEquals(AudioCacheService.DEFAULT_CACHE_FILENAME, last("AudioCache.broadcast.LOADED").getStringExtra(AudioCacheService.EXTRA_FILENAME));
        // The binder is fetched after LOAD_CACHE, and its map holds a but not c, so the loaded map
        // is what clients now see.
        final CacheMap map = ((ServiceBinder<CacheMap>) host.service().onBind(new Intent(host.app, AudioCacheService.class))).getService();
        assertEquals(file.getPath(), map.getPath("http://x/a.mp3"));
        assertTrue(map.isCached("http://x/a.mp3"));
        assertFalse(map.contains("http://x/c.mp3"));

        // Status changes of the loaded map still reach a bound client
        final List<String> heard = new ArrayList<>();
        map.setListener((uri, status) -> heard.add(uri + " " + status));
        // The listener set on the loaded map hears READY for a.
        host.send(intent("DOWNLOAD FROM_URI=http://x/a.mp3"));
        assertEquals(Arrays.asList("http://x/a.mp3 READY"), heard);

        // A missing file is an error and leaves the map as it was
        host.send(intent("LOAD_CACHE FILENAME=missing.dat"));
        last("AudioCache.broadcast.ERROR");
        assertTrue(map.isCached("http://x/a.mp3"));
    }

    @Test
    public void loadAskedForDuringASaveStartsAfterIt() throws Exception
    {
        // Both requests reach the service before the saver has run, and only the saver starts
        host.send(intent("START"));
        // Calling onStartCommand directly with ids 2 and 3 gets both requests in before the host
        // runs any started service.
        host.service().onStartCommand(intent("SAVE_CACHE"), 0, 2);
        host.service().onStartCommand(intent("LOAD_CACHE"), 0, 3);
        // Only the saver was started; the load is held back.
        for (final Intent started : shadowOf(host.app).getAllStartedServices()) {
            assertEquals(AudioCacheSaver.class.getName(), started.getComponent().getClassName());
        }
        host.runUntilQuiet();

        final int saved = host.lines.indexOf("AudioCacheSaver.broadcast.SAVED FILENAME=" + AudioCacheService.DEFAULT_CACHE_FILENAME);
        final int loader = host.lines.indexOf("start AudioCacheLoader FILENAME=" + AudioCacheService.DEFAULT_CACHE_FILENAME);
        // The loader's start line must come after the saver's SAVED line in the printed record.
        assertTrue(host.lines.toString(), saved >= 0 && loader > saved);
    }

    @Test
    public void stopUnregistersAndSavesToTheLoadedFile() throws Exception
    {
        host.send(intent("SAVE_CACHE FILENAME=mine.dat"));
        host.send(intent("LOAD_CACHE FILENAME=mine.dat"));
        final File saved = host.app.getFileStreamPath("mine.dat");
        // Deleting the saved file proves the save happened, and it lets the check after destroy
        // see a new write.
        assertTrue(saved.delete());

        // Destroying the service must unregister every receiver and save the cache to mine.dat,
        // the file it last loaded.
        host.destroy();

        assertEquals(0, shadowOf(host.app).getRegisteredReceivers().size());
        assertTrue(saved.exists());
    }

} // class AudioCacheServiceTest
