/*
 * Robolectric tests of AudioCacheService against an in-process HTTP server whose paths give a
 * normal track, an HTML page, a 404 and a slow reply held open until a latch is released. Each
 * test calls the service, which only queues a start intent for a helper service. runStarted then
 * builds that helper (FileDownloader, AudioCacheSaver or AudioCacheLoader) and runs its command,
 * and await polls the main looper and the sent broadcasts for the result. So every service call
 * that starts a helper must be followed by runStarted before await, or the expected broadcast
 * never arrives.
 */
package com.pelvodor.atha;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * Cache broadcast actions are this prefix plus a name such as DOWNLOADED or ERROR.
     */
    private static final String BCAST = "com.pelvodor.atha.AudioCache.broadcast.";
    /**
     * Served as the track body and compared byte for byte with the cached file; the bytes need not
     * be valid audio because only the copy is checked.
     */
    private static final byte[] AUDIO = "ID3 not really audio, but bytes to keep".getBytes();

    /**
     * Holds slow.mp3 open after its first chunk until cancelStopsARunningDownload counts it down,
     * or for at most 10 seconds.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    private Application app;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/track.mp3", exchange -> reply(exchange, 200, "audio/mpeg", AUDIO));
        // Status 200 but an HTML type: refusedAnswersGiveError expects this to end in ERROR just
        // like the 404.
        server.createContext("/page.mp3", exchange -> reply(exchange, 200, "text/html; charset=utf-8", "<html></html>".getBytes()));
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // A length of 0 makes the JDK server send a chunked body of unknown length, so the
            // client keeps waiting for more after the first chunk.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(AUDIO);
                out.flush();
                release.await(10, TimeUnit.SECONDS);
                out.write(AUDIO);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        server.createContext("/missing.mp3", exchange -> reply(exchange, 404, "text/plain", "not found".getBytes()));
        server.start();
        base = "http://localhost:" + server.getAddress().getPort() + "/";
        app = RuntimeEnvironment.getApplication();
        // Created directly rather than started, so the helper services it starts run only when a
        // test calls runStarted.
        service = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private static void reply(com.sun.net.httpserver.HttpExchange exchange, int code, String type, byte[] body)
            throws java.io.IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Runs the service the app started next, as Android would: its own worker thread does the work. */
    private <T extends Service> T runStarted(Class<T> cls) {
        // Takes the oldest queued start intent; the class check fails fast if a different service
        // was started first.
        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull("nothing started", intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // Across processes the intent is parcelled; so is the cache map the saver gets.
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        intent = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // The unparcelled extras need the app's class loader to read Parcelable values again.
        intent.setExtrasClassLoader(cls.getClassLoader());
        // A new instance each time, started with id 1.
        return Robolectric.buildService(cls, intent).create().startCommand(0, 1).get();
    }

    /** Idles the main looper until a broadcast with this action and, if given, this FILE or FROM_URI shows up. */
    private Intent await(String action, String file) throws InterruptedException {
        // Up to 1000 rounds with a 10 ms sleep each, about ten seconds, before the test fails.
        for (int n = 0; n < 1000; n++) {
            shadowOf(Looper.getMainLooper()).idle();
            // The services' worker threads add to this list meanwhile: read it by index.
            List<Intent> sent = shadowOf(app).getBroadcastIntents();
            for (int i = 0; i < sent.size(); i++) {
                Intent intent = sent.get(i);
                // A null file matches any broadcast of the action; the earliest match in the list
                // is returned.
                if (intent != null && action.equals(intent.getAction()) && (file == null
                        || file.equals(intent.getStringExtra("com.pelvodor.atha.extra.FILE"))
                        || file.equals(intent.getStringExtra("com.pelvodor.atha.extra.FROM_URI")))) {
                    return intent;
                }
            }
            Thread.sleep(10);
        }
        fail("no broadcast " + action + " for " + file);
        return null;
    }

    private Intent download(String uri) throws InterruptedException {
        // True means the service accepted the request and queued a FileDownloader start.
        assertTrue(service.download(uri, false, false));
        runStarted(FileDownloader.class);
        return await(BCAST + "DOWNLOADED", uri);
    }

    @Test
    public void downloadThenAlreadyInCacheThenDelete() throws Exception {
        String uri = base + "track.mp3";
        Intent downloaded = download(uri);

        String path = downloaded.getStringExtra("com.pelvodor.atha.extra.TO_PATH");
        assertEquals(service.getFilePath(uri), path);
        assertTrue(path.startsWith(app.getCacheDir().getPath()));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isCached(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getStatus(uri));

        // A second request for a cached uri answers ALREADY_IN_CACHE with the same path, without
        // running a downloader, and moves the status to READY.
        assertTrue(service.download(uri, false, false));
        assertEquals(path, await(BCAST + "ALREADY_IN_CACHE", uri).getStringExtra("com.pelvodor.atha.extra.TO_PATH"));
        assertEquals(CacheItem.CacheState.READY, service.getStatus(uri));

        service.deleteFile(uri);
        await(BCAST + "DELETED", uri);
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(uri));
    }

    @Test
    public void aDeleteThatEndsAfterTheServiceIsDestroyedIsStillReported() throws Exception {
        String uri = base + "track.mp3";
        String path = download(uri).getStringExtra("com.pelvodor.atha.extra.TO_PATH");

        assertTrue(service.deleteFile(uri));
        // Destroyed right after deleteFile returns; the DELETED broadcast is still expected.
        service.onDestroy();
        await(BCAST + "DELETED", uri);
        assertFalse(new File(path).exists());
    }

    @Test
    public void refusedAnswersGiveError() throws Exception {
        // Both refused answers, the 404 and the HTML page, must fail the same way and leave no
        // file behind.
        for (String name : new String[]{"missing.mp3", "page.mp3"}) {
            String uri = base + name;
            assertTrue(service.download(uri, false, false));
            runStarted(FileDownloader.class);
            Intent error = await(BCAST + "ERROR", uri);
            assertTrue(error.getStringExtra("com.pelvodor.atha.extra.ERROR_MESSAGE").length() > 0);
            assertEquals(CacheItem.CacheState.ERROR, service.getStatus(uri));
            assertFalse(new File(service.getFilePath(uri)).exists());
        }
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        String uri = base + "slow.mp3";
        assertTrue(service.download(uri, false, false));
        FileDownloader downloader = runStarted(FileDownloader.class);
        // Waiting for DOWNLOADING makes the cancel hit a download blocked on the latch.
        await(BCAST + "DOWNLOADING", uri);

        service.cancelDownload(uri);
        // The cancel arrives as a CANCEL start intent; it is handed to the running downloader with
        // start id 2, because runStarted would build a new instance.
        Intent cancel = shadowOf(app).getNextStartedService();
        assertEquals("com.pelvodor.atha.FileDownloader.action.CANCEL", cancel.getAction());
        downloader.onStartCommand(cancel, 0, 2);
        // Lets the server write its second chunk so the blocked read can return.
        release.countDown();

        await("com.pelvodor.atha.FileDownloader.broadcast.CANCELLED", uri);
        // The status may change after the broadcast is seen, so the loop polls up to 500 times, 10
        // ms apart.
        for (int n = 0; n < 500 && service.getStatus(uri) != CacheItem.CacheState.CANCELLED; n++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(CacheItem.CacheState.CANCELLED, service.getStatus(uri));
        assertFalse(new File(service.getFilePath(uri)).exists());
    }

    @Test
    public void saveThenLoadGivesTheSameMap() throws Exception {
        String uri = base + "track.mp3";
        String path = download(uri).getStringExtra("com.pelvodor.atha.extra.TO_PATH");
        service.setResumePosition(uri, 1234);
        String other = base + "other.mp3";
        // This uri is only queued, never downloaded, so it is in the map without being cached.
        service.setStatus(other, CacheItem.CacheState.QUEUED);

        service.onStartCommand(new Intent("com.pelvodor.atha.AudioCache.action.SAVE_CACHE")
                .putExtra("com.pelvodor.atha.extra.FILENAME", "test_cache.dat"), 0, 2);
        runStarted(AudioCacheSaver.class);
        await(BCAST + "SAVED", null);
        // Changed after the save, so QUEUED after loading shows the saved entry replaced this one.
        service.setStatus(other, CacheItem.CacheState.ERROR);

        service.onStartCommand(new Intent("com.pelvodor.atha.AudioCache.action.LOAD_CACHE")
                .putExtra("com.pelvodor.atha.extra.FILENAME", "test_cache.dat"), 0, 3);
        runStarted(AudioCacheLoader.class);
        await(BCAST + "LOADED", null);

        assertTrue(service.isCached(uri));
        assertEquals(path, service.getFilePath(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getStatus(uri));
        assertEquals(1234, service.getItem(uri).resumePosition);
        assertFalse(service.isCached(other));
        assertEquals(CacheItem.CacheState.QUEUED, service.getStatus(other));
    }

    @Test
    public void missingCacheFileLoadsEmpty() throws Exception {
        String uri = base + "other.mp3";
        service.setStatus(uri, CacheItem.CacheState.QUEUED);

        // No file of this name exists; the loader's LOADED result empties the map, so the queued
        // entry is gone and its status reads NONE.
        service.switchCache("no_such_cache.dat");
        runStarted(AudioCacheLoader.class);
        await(BCAST + "LOADED", null);

        assertFalse(service.hasItem(uri));
        assertEquals(CacheItem.CacheState.NONE, service.getStatus(uri));
    }
}
