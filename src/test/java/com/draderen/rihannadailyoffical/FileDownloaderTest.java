/*
 * Tests downloads started by the cache service's DOWNLOAD intent, against a loopback HTTP server
 * that always declares a 20000-byte body. The request path picks the server's behaviour: a path
 * containing "/page" is answered as HTML, one containing "/slow" stalls after 1000 bytes until the
 * release latch opens, and any other is sent whole as audio. Each test starts a download, polls
 * the cache item's status through runUntilStatus, and then checks the file on disk, the recorded
 * broadcast names and the autoplay intent.
 */
package com.draderen.rihannadailyoffical;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Downloads through AudioCacheService's DOWNLOAD intent, from an HTTP server on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * setUp fills this so that byte i holds i truncated to a byte, which lets a byte-by-byte
     * comparison catch a misplaced chunk.
     */
    private static final byte[] AUDIO = new byte[20000];
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the part after the last dot is kept, for example DOWNLOADED.
            broadcasts.add(intent.getAction().replaceAll(".*\\.", ""));
        }
    };
    /**
     * Counting down lets a stalled slow response finish; tearDown counts it down too, so the
     * handler thread is not left waiting.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    private StartedServices services;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < AUDIO.length; i++) {
            AUDIO[i] = (byte)i;
        }
        // Port 0 lets the system choose a free port, which is read back when base is built.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            boolean html = exchange.getRequestURI().getPath().contains("/page");
            exchange.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
            // The declared length is always the full body, even when the HTML content type marks
            // the answer as not audio.
            exchange.sendResponseHeaders(200, AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(AUDIO, 0, 1000);
                out.flush();
                // The slow track stalls after its first bytes until the test releases it.
                if (exchange.getRequestURI().getPath().contains("/slow")) {
                    // The wait gives up after ten seconds, so the handler still ends if a test
                    // never releases it.
                    release.await(10, TimeUnit.SECONDS);
                }
                out.write(AUDIO, 1000, AUDIO.length - 1000);
            } catch (Exception e) {
            }
        });
        server.start();
        // nanoTime in the path makes each test's URIs, and so its cache entries, differ from those
        // of other tests.
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/" + System.nanoTime();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "ERROR"}) {
            filter.addAction("com.example.audioapp.AudioCache.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        services = new StartedServices();
        // Bound before any intent is started, so the DOWNLOAD intents reach this instance.
        service = (AudioCacheService)((LocalBinder<?>)services.bind(AudioCacheService.class).onBind(new Intent())).getService();
    }

    @After
    public void tearDown() {
        release.countDown();
        service.onDestroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop(0);
    }

    private void download(String uri) throws Exception {
        Intent intent = new Intent("com.example.audioapp.AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class);
        intent.putExtra("com.example.audioapp.extra.FROM_URI", uri);
        intent.putExtra("com.example.audioapp.extra.AUTOPLAY", true);
        // The autoplay intent is an immutable broadcast PendingIntent, and the test later looks
        // for its test.PLAY action among the application's broadcasts.
        intent.putExtra("com.example.audioapp.extra.AUTOPLAY_INTENT", PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE));
        app.startService(intent);
        services.run();
    }

    private void runUntilStatus(String uri, CacheItem.Status status) throws Exception {
        // The download runs on other threads, so the status is polled, with run in between, for up
        // to ten seconds.
        services.runUntil(() -> service.getCacheItem(uri).status == status);
    }

    @Test
    public void downloadsIntoTheCacheThenReportsAlreadyInCache() throws Exception {
        String uri = base + "/song.mp3";
        download(uri);
        runUntilStatus(uri, CacheItem.Status.DOWNLOADED);
        File file = new File(service.getCachePath(uri));
        // The cached copy has to match all 20000 bytes, including the 19000 sent after the first
        // flush.
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        assertTrue(service.hasFile(uri));
        assertTrue(broadcasts.contains("DOWNLOADED"));
        // The first broadcast recorded by the shadow application is the autoplay intent, so it was
        // sent once the download finished.
        assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());

        download(uri);
        assertTrue(broadcasts.contains("ALREADY_IN_CACHE"));
        // Nothing is downloaded, so the service stays out of the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(file.delete());
    }

    @Test
    public void htmlAnswerEndsInErrorWithNoFile() throws Exception {
        String uri = base + "/page.mp3";
        download(uri);
        // An HTML content type ends the item in ERROR and leaves neither the file nor its .part
        // file behind.
        runUntilStatus(uri, CacheItem.Status.ERROR);
        assertTrue(broadcasts.contains("ERROR"));
        assertFalse(service.hasFile(uri));
        assertFalse(new File(service.getCachePath(uri)).exists());
        assertFalse(new File(service.getCachePath(uri) + ".part").exists());
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        String uri = base + "/slow.mp3";
        download(uri);
        // Once the status is DOWNLOADING, the server has sent 1000 bytes and is holding back the
        // rest.
        runUntilStatus(uri, CacheItem.Status.DOWNLOADING);
        service.cancelDownload(uri);
        services.run();
        // Releasing the server after the cancel lets the response end, so the worker can finish as
        // CANCELLED.
        release.countDown();
        runUntilStatus(uri, CacheItem.Status.CANCELLED);
        assertFalse(service.hasFile(uri));
        assertFalse(new File(service.getCachePath(uri)).exists());
        assertFalse(new File(service.getCachePath(uri) + ".part").exists());
    }
}
