/*
 * Runs the audio cache service under Robolectric against a local HTTP server. Through the bound
 * API and the started-service actions, it checks what each job leaves behind: cache item states,
 * files on disk and local broadcasts. setUp resets static state through Host, starts the server
 * and the service, and binds the API. Each test records the broadcasts it cares about before
 * triggering work. It then lets Host.runStartedServices or Host.idle run the queued service starts
 * and main-looper messages before asserting, and tearDown stops the server.
 */
package com.pelbenor.muzammilhasbhallah;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Executors;

/** The cache's jobs, called through the bound service's API or started with an action. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    /**
     * Broadcast action names are this prefix plus a name such as STATUS_CHANGE or DOWNLOADED.
     */
    private static final String BROADCAST = "com.example.app.AudioCache.broadcast.";
    /**
     * Intent extras are read under this prefix plus a name, as extras() does.
     */
    private static final String EXTRA = "com.example.app.extra.";
    /**
     * The served audio body: 50000 bytes, refilled in setUp so every test compares against the
     * same content.
     */
    private static final byte[] SONG = new byte[50000];

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private String base;
    private AudioCacheService service;
    private AudioCacheApi api;

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws Exception
    {
        Host.reset();
        // A fixed seed gives identical bytes on every run.
        new Random(1).nextBytes(SONG);
        // .mp3 paths answer audio, "slow" ones a chunk at a time; .html answers a page
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool, so a slow chunked response does not hold up other requests made
        // meanwhile.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", new HttpHandler()
        {
            @Override
            public void handle(HttpExchange exchange) throws IOException
            {
                String path = exchange.getRequestURI().getPath();
                boolean page = path.endsWith(".html");
                byte[] body = page ? "<html></html>".getBytes() : SONG;
                exchange.getResponseHeaders().set("Content-Type", page ? "text/html; charset=utf-8" : "audio/mpeg");
                // Only paths ending in .mp3 or .html get 200; anything else, such as "missing",
                // gets 404 but still carries the song bytes as its body.
                exchange.sendResponseHeaders(path.endsWith(".mp3") || page ? 200 : 404, body.length);
                // Example: a slow path sends 50000 bytes in 50 writes of 1000, with a 50 ms sleep
                // after each, about 2.5 s in all; other paths send everything in one write.
                int chunk = path.contains("slow") ? 1000 : body.length;
                try (OutputStream out = exchange.getResponseBody())
                {
                    for (int sent = 0; sent < body.length; sent += chunk)
                    {
                        out.write(body, sent, Math.min(chunk, body.length - sent));
                        out.flush();
                        if (chunk < body.length)
                            Thread.sleep(50);
                    }
                }
                catch (IOException | InterruptedException e)
                {
                    // The downloader went away
                }
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // The START action creates the service and runs it to the end; Host keeps this instance
        // for later starts.
        service = Host.start(new Intent("com.example.app.AudioCache.action.START", null, app, AudioCacheService.class));
        // onBind returns a ServiceBinder whose getService gives the API object; the cast is
        // unchecked because of the generic type.
        api = ((ServiceBinder<AudioCacheApi>) service.onBind(new Intent(app, AudioCacheService.class))).getService();
    }

    @After
    public void tearDown()
    {
        server.stop(0);
    }

    /**
     * Takes one extra from each intent, in arrival order, with null for an intent that lacks it.
     */
    private static List<String> extras(List<Intent> intents, String name)
    {
        List<String> values = new ArrayList<String>();
        for (Intent intent : intents)
            values.add(intent.getStringExtra(EXTRA + name));
        return values;
    }

    @Test
    public void downloadFetchesTheUrlIntoTheCache() throws Exception
    {
        String url = base + "song.mp3";
        // Recorders are registered before the download, since Host.record only sees broadcasts
        // sent after registration.
        List<Intent> changes = Host.record(BROADCAST + "STATUS_CHANGE");
        List<Intent> progress = Host.record("com.example.app.FileDownloader.broadcast.PROGRESS");
        List<Intent> downloaded = Host.record(BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE");
        // The PendingIntent is handed to the download; the test later expects it to have been sent
        // as an app-wide broadcast with action "autoplay".
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);

        assertTrue(api.enqueueDownload(url, false, true, autoplay));
        // The foreground notification is already posted when the download is enqueued, before the
        // service has run.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        // Runs the queued service start, so the whole download completes here.
        Host.runStartedServices();

        assertEquals(CacheItem.CacheItemState.DOWNLOADED, api.getItem(url).state);
        assertTrue(api.isDownloaded(url));
        assertEquals(new File(api.getCacheDirectory(), "song.mp3").getPath(), api.getFilePath(url));
        assertArrayEquals(SONG, Files.readAllBytes(new File(api.getFilePath(url)).toPath()));
        // Exactly three status broadcasts, in this order.
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), extras(changes, "STATUS"));
        // The last progress broadcast reports all 50000 bytes of 50000.
        Intent last = progress.get(progress.size() - 1);
        assertEquals(SONG.length, last.getLongExtra(EXTRA + "PROGRESS_BYTES", 0));
        assertEquals(SONG.length, last.getLongExtra(EXTRA + "TOTAL_BYTES", 0));
        assertEquals(List.of(api.getFilePath(url)), extras(downloaded, "TO_PATH"));
        assertEquals("autoplay", shadowOf(app).getBroadcastIntents().get(0).getAction());
        // The service leaves the foreground once the download has finished.
        assertTrue(shadowOf(service).isForegroundStopped());

        // Already cached: nothing is fetched again
        assertTrue(api.download(url));
        // Only main-looper messages are needed here; the check at 469 shows no service start was
        // queued.
        Host.idle();
        // The first recorded intent is the earlier DOWNLOADED, so the repeat request is the
        // second.
        assertEquals(BROADCAST + "ALREADY_IN_CACHE", downloaded.get(1).getAction());
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadsThatCantBeMadeEndInErrors() throws Exception
    {
        // Offline, nothing starts and no notification is shown
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so it can be restored once the offline case is checked.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(api.download(base + "song.mp3"));
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(service).getLastForegroundNotification());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        List<Intent> errors = Host.record(BROADCAST + "ERROR");
        // The page answers 200 with an HTML content type, and the missing path answers 404, so
        // both downloads fail, each for a different reason.
        String page = base + "page.html", missing = base + "missing";
        assertTrue(api.download(page));
        assertTrue(api.download(missing));
        Host.runStartedServices();

        assertEquals(CacheItem.CacheItemState.ERROR, api.getItem(page).state);
        assertEquals(CacheItem.CacheItemState.ERROR, api.getItem(missing).state);
        assertEquals(List.of(page, missing), extras(errors, "FILE"));
        // The error messages name the cause: the content type for the page and the status code for
        // the missing path.
        assertTrue(errors.get(0).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertTrue(errors.get(1).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
        // A failed download leaves neither the final file nor the partial one.
        assertFalse(new File(api.getFilePath(page)).exists());
        assertFalse(new File(api.getPartialPath(page)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelDownloadStopsItAndDropsThePartialFile() throws Exception
    {
        // The slow path takes about 2.5 s to send, leaving time to cancel mid-download.
        String url = base + "slow.mp3";
        assertTrue(api.download(url));
        // finish is false, so Host does not drain the service's worker looper, and the call
        // returns while the download is still in progress.
        Host.start(shadowOf(app).getNextStartedService(), false);
        File partial = new File(api.getPartialPath(url));
        // Waits up to 500 × 10 ms = 5 s for the partial file to appear, which shows that bytes are
        // arriving.
        for (int wait = 0; wait < 500 && !partial.exists(); wait++)
            Thread.sleep(10);
        // Delivers the pending main-looper messages, so the item's state reads DOWNLOADING.
        Host.idle();
        assertEquals(CacheItem.CacheItemState.DOWNLOADING, api.getItem(url).state);

        api.cancelDownload(url);
        // Runs whatever the cancel queued; afterwards the item is CANCELLED and both files are
        // gone.
        Host.runStartedServices();

        assertEquals(CacheItem.CacheItemState.CANCELLED, api.getItem(url).state);
        assertFalse(partial.exists());
        assertFalse(new File(api.getFilePath(url)).exists());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception
    {
        String url = base + "song.mp3";
        api.download(url);
        Host.runStartedServices();
        String path = api.getFilePath(url);
        List<Intent> deleted = Host.record(BROADCAST + "DELETED");

        // The DELETE action names its item by URL in the FROM_URI extra.
        Host.start(new Intent("com.example.app.AudioCache.action.DELETE", null, app, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", url));

        assertFalse(new File(path).exists());
        assertFalse(api.isDownloaded(url));
        // After deletion, the entry remains but goes back to READY and no longer counts as
        // downloaded.
        assertEquals(CacheItem.CacheItemState.READY, api.getItem(url).state);
        assertEquals(List.of(path), extras(deleted, "TO_PATH"));
        // A second delete of the same URL returns false, since nothing is cached for it.
        assertFalse(api.deleteCached(url));
    }

    @Test
    public void itemsAreSetThroughTheApiAndStatusChangesBroadcast() throws Exception
    {
        List<Intent> changes = Host.record(BROADCAST + "STATUS_CHANGE");
        // Four calls on one key. The asserts below show that the last state set wins, and that
        // setItemFlag(true) alone makes the key count as downloaded.
        api.setItemState("k", CacheItem.CacheItemState.ERROR);
        api.setItemProgressState("k", 40, CacheItem.CacheItemState.DOWNLOADING);
        api.setItemPriority("k", 3);
        api.setItemFlag("k", true);
        Host.idle();

        CacheItem item = api.getItem("k");
        assertEquals(CacheItem.CacheItemState.DOWNLOADING, item.state);
        assertEquals(40, item.progress);
        assertEquals(3, item.priority);
        assertTrue(api.isDownloaded("k"));
        assertTrue(api.hasEntry("k"));
        assertFalse(api.hasEntry("other"));
        // Only the two state-setting calls broadcast a status change; priority and flag changes
        // send none.
        assertEquals(List.of("ERROR", "DOWNLOADING"), extras(changes, "STATUS"));
        assertEquals(List.of("k", "k"), extras(changes, "FILE"));
    }

    @Test
    public void cacheFilesAreSavedAndLoadBack() throws Exception
    {
        api.switchCacheFile("first");
        api.setItemFlag("k", true);
        List<Intent> saved = Host.record(BROADCAST + "SAVED");
        // The SAVE_CACHE action saves the current cache under its file name, which the SAVED
        // broadcast carries.
        Host.start(new Intent("com.example.app.AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class));
        Host.runStartedServices();
        assertEquals(List.of("first"), extras(saved, "FILENAME"));

        // Switching saves the old cache and starts on the new one
        api.switchCacheFile("second");
        // Switching away from "first" saves it again, hence a second SAVED with "first", and
        // leaves the new cache empty.
        Host.runStartedServices();
        assertFalse(api.hasEntry("k"));
        assertEquals(List.of("first", "first"), extras(saved, "FILENAME"));

        // A new run loads the saved cache back
        Host.reset();
        service = Host.start(new Intent("com.example.app.AudioCache.action.START", null, app, AudioCacheService.class));
        List<Intent> loaded = Host.record(BROADCAST + "LOADED");
        // The service object itself implements AudioCacheApi, so it can be used without binding.
        api = service;
        // What was set before any cache file was chosen joins the loaded cache
        api.setItemFlag("early", true);
        api.switchCacheFile("first");
        Host.runStartedServices();
        assertTrue(api.isDownloaded("k"));
        assertTrue(api.isDownloaded("early"));
        // LOAD_CACHE reloads the current file, "first", giving a second LOADED broadcast.
        Host.start(new Intent("com.example.app.AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class));
        Host.runStartedServices();
        assertEquals(List.of("first", "first"), extras(loaded, "FILENAME"));
    }

    @Test
    public void mergeAndDeleteJoinsAnotherCacheAndDeletesItsFile() throws Exception
    {
        api.switchCacheFile("main");
        Host.runStartedServices();
        api.setItemFlag("mine", true);
        // A second cache with the service's default capacity is filled and saved directly to the
        // file "other".
        AudioCacheMap other = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
        other.setDownloaded("theirs", true);
        other.save(app, "other");

        api.mergeAndDelete("other");
        Host.runStartedServices();
        assertTrue(api.isDownloaded("mine"));
        assertTrue(api.isDownloaded("theirs"));
        assertFalse(app.getFileStreamPath("other").exists());

        // A cache found missing is remembered, and not looked for again
        api.mergeAndDelete("missing");
        Host.runStartedServices();
        api.mergeAndDelete("missing");
        api.mergeAndDelete("other");
        // No service start is queued: "missing" was found absent by the first merge, and "other"
        // was deleted by its own merge.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aDownloadForAnotherCacheIsRecordedInItsFile() throws Exception
    {
        String url = base + "song.mp3";
        api.switchCacheFile("first");
        Host.runStartedServices();
        List<Intent> downloaded = Host.record(BROADCAST + "DOWNLOADED");
        // The download is queued while "first" is current, then the cache is switched before the
        // service runs it.
        api.download(url);
        api.switchCacheFile("second");
        Host.runStartedServices();

        // The finished download is written into the file of the cache it was queued for, not into
        // the current cache.
        AudioCacheMap first = AudioCacheMap.load(app, "first");
        assertTrue(first.isDownloaded(url));
        assertEquals(new File(first.getFilePath(url)).length(), SONG.length);
        assertFalse(api.hasEntry(url));
        assertEquals(List.of(url), extras(downloaded, "FROM_URI"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void pastItsCapacityTheCacheDropsTheLeastRecentlyUsedFile() throws Exception
    {
        // A capacity of 1 means each new entry pushes out the least recently used one.
        AudioCacheService.registerCache("small", new AudioCacheMap(1, null));
        api.switchCacheFile("small");
        List<Intent> deleted = Host.record(BROADCAST + "DELETED");
        List<Intent> errors = Host.record(BROADCAST + "ERROR");
        String one = base + "one.mp3", two = base + "two.mp3";
        api.download(one);
        Host.runStartedServices();
        String onePath = api.getFilePath(one);

        // Downloading a second file evicts the first, deleting its file and broadcasting DELETED
        // with its path.
        api.download(two);
        Host.runStartedServices();
        assertFalse(api.hasEntry(one));
        assertFalse(new File(onePath).exists());
        assertEquals(List.of(onePath), extras(deleted, "TO_PATH"));

        // A file already gone can't be deleted
        String twoPath = api.getFilePath(two);
        // The file is removed behind the cache's back, so its eviction will fail.
        new File(twoPath).delete();
        // A third entry pushes "two" past capacity. Its file is already gone, so the cache
        // broadcasts ERROR with an "Unable to delete" message instead of DELETED.
        api.setItemState(base + "three.mp3", CacheItem.CacheItemState.QUEUED);
        Host.idle();
        assertEquals(List.of(two), extras(errors, "FILE"));
        assertEquals("Unable to delete " + twoPath, errors.get(0).getStringExtra(EXTRA + "ERROR_MESSAGE"));
    }
}
