/*
 * Tests the audio cache service end to end under Robolectric. Each test binds a fresh service
 * through StartedServices, drives it with direct calls and with started intents, and then checks
 * both the service's state and the local broadcasts it sends. The receiver registered in setUp
 * collects every cache broadcast into one list, and count filters that list by action suffix. A
 * started intent only takes effect once services.run or runUntil delivers it, so every step that
 * queues work is followed by one of them before any assertion.
 */
package com.draderen.rihannadailyoffical;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The cache map, its files and the helper services, driven through AudioCacheService as the app
 * binds and starts it. Names are unique per test, since the registered maps are static.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Common prefix of the cache service's actions and broadcasts; start appends "action." and the
     * verb to it, and count appends "broadcast." and the event name.
     */
    private static final String PREFIX = "com.example.audioapp.AudioCache.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast the receiver sees, in arrival order. The list is never cleared within a
     * test, so counts accumulate, which is why the second LOADED check expects 2.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    /**
     * nanoTime makes the cache name differ between tests, so a map registered statically under one
     * test's name is never picked up by another.
     */
    private final String name = "cache-" + System.nanoTime();
    private StartedServices services;
    private AudioCacheService service;

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"LOADED", "SAVED", "DELETED", "DOWNLOADED"}) {
            filter.addAction(PREFIX + "broadcast." + action);
        }
        // CATEGORY_DEFAULT is added because an intent filter rejects any broadcast carrying a
        // category the filter lacks.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        services = new StartedServices();
        // Binding creates the service and registers it with StartedServices, so intents started
        // later reach this same instance rather than a new one.
        service = bindFresh();
    }

    @After
    public void tearDown() {
        // onDestroy is called directly because the service was created through bind, outside the
        // started-service lifecycle that run would end.
        service.onDestroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    private AudioCacheService bindFresh() {
        // The binder returned by onBind is cast to LocalBinder, and its getService gives the
        // service object that the tests call directly.
        return (AudioCacheService)((LocalBinder<?>)services.bind(AudioCacheService.class).onBind(new Intent())).getService();
    }

    /**
     * Sends one cache action with a single extra and delivers it at once. A Boolean value is put
     * as a boolean extra; anything else is cast to String, so another type would throw
     * ClassCastException.
     */
    private void start(String action, String extra, Object value) throws Exception {
        Intent intent = new Intent(PREFIX + "action." + action, null, app, AudioCacheService.class);
        if (value instanceof Boolean) {
            intent.putExtra(extra, (Boolean)value);
        } else {
            intent.putExtra(extra, (String)value);
        }
        app.startService(intent);
        services.run();
    }

    /**
     * Counts the collected broadcasts whose action is exactly the prefix, "broadcast." and the
     * given name; for example, after one save and two loads, count("LOADED") is 2 and
     * count("SAVED") is 1.
     */
    private int count(String action) {
        int n = 0;
        for (Intent intent : broadcasts) {
            n += (PREFIX + "broadcast." + action).equals(intent.getAction()) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void savedCacheIsLoadedBackByAFreshService() throws Exception {
        service.setCurrentFile(name);
        // run delivers whatever selecting the current file queued, before any entries are set.
        services.run();
        service.setCacheFlag("http://h/a.mp3", true);
        service.setStatus("http://h/a.mp3", CacheItem.Status.DOWNLOADED);
        service.setProgress2("http://h/a.mp3", 42);
        service.setStatus("http://h/b.mp3", CacheItem.Status.ERROR);
        start("SAVE_CACHE", "com.example.audioapp.extra.FILENAME", "");
        // After SAVE_CACHE is delivered, the test expects one SAVED broadcast and a file under the
        // current cache name.
        assertEquals(1, count("SAVED"));
        assertTrue(app.getFileStreamPath(name).exists());

        service.onDestroy();
        // Destroying the service and putting null under the name drops the in-memory map, so the
        // fresh service has to read the entries back from the file.
        AudioCacheService.putCache(name, null);
        service = bindFresh();
        service.setCurrentFile(name);
        services.run();
        assertEquals(1, count("LOADED"));
        CacheItem a = service.getCacheItem("http://h/a.mp3");
        assertTrue(a.downloaded);
        assertEquals(CacheItem.Status.DOWNLOADED, a.status);
        assertEquals(42, a.progress);
        assertEquals(CacheItem.Status.ERROR, service.getCacheItem("http://h/b.mp3").status);
        // The errored entry only ever had a status set and never the cache flag, so hasFile is
        // false for it.
        assertFalse(service.hasFile("http://h/b.mp3"));
        // An explicit reload sends a second LOADED and leaves the progress of 42 unchanged.
        start("LOAD_CACHE", "com.example.audioapp.extra.FILENAME", "");
        assertEquals(2, count("LOADED"));
        assertEquals(42, service.getCacheItem("http://h/a.mp3").progress);
    }

    @Test
    public void saveOnlyIfChangedWritesOnlyAfterAChange() throws Exception {
        service.setCurrentFile(name);
        services.run();
        // With ONLY_IF_CHANGED and nothing changed since the file was selected, the save writes
        // nothing.
        start("SAVE_CACHE", "com.example.audioapp.extra.ONLY_IF_CHANGED", true);
        assertFalse(app.getFileStreamPath(name).exists());

        // Five milliseconds pass before the change, so it does not share a clock tick with the
        // earlier steps.
        Thread.sleep(5);
        service.setStatus("http://h/a.mp3", CacheItem.Status.QUEUED);
        start("SAVE_CACHE", "com.example.audioapp.extra.ONLY_IF_CHANGED", true);
        // The change was written. Deleting the file and saving again with no new change shows that
        // the first save consumed the changed state.
        assertTrue(app.getFileStreamPath(name).delete());
        start("SAVE_CACHE", "com.example.audioapp.extra.ONLY_IF_CHANGED", true);
        assertFalse(app.getFileStreamPath(name).exists());
    }

    @Test
    public void loadCacheIfNeededMergesAnotherFileAndDeletesIt() throws Exception {
        // Entries are written under a second name. Switching to this test's name then leaves that
        // file on disk and none of its entries in the current map.
        String other = name + "-other";
        service.setCurrentFile(other);
        services.run();
        service.setCacheFlag("http://h/a.mp3", true);
        service.setStatus("http://h/a.mp3", CacheItem.Status.DOWNLOADED);
        service.setCurrentFile(name);
        services.run();
        assertTrue(app.getFileStreamPath(other).exists());
        assertFalse(service.isCached("http://h/a.mp3"));

        service.loadCacheIfNeeded(other);
        // The merge removes the other file, so the test waits until that file is gone and then
        // checks that its entry arrived in the current map.
        services.runUntil(() -> !app.getFileStreamPath(other).exists());
        assertEquals(1, count("LOADED"));
        assertTrue(service.hasFile("http://h/a.mp3"));
    }

    /** As FileDownloader reports a download that was started for the cache file named. */
    private void downloaded(String cacheFilename, String fromUri, String toPath) throws Exception {
        // The broadcast carries FileDownloader's DOWNLOADED action, the cache filename the
        // download was started for, the source URI and the destination path; run then delivers it
        // and any work it causes.
        Intent intent = new Intent("com.example.audioapp.FileDownloader.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioapp.extra.AUDIO_CACHE_FILENAME", cacheFilename);
        intent.putExtra("com.example.audioapp.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.audioapp.extra.TO_PATH", toPath);
        LocalBroadcastManager.getInstance(app).sendBroadcast(intent);
        services.run();
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
        String other = name + "-other";
        service.setCurrentFile(name);
        services.run();
        // The download names the other file while this test's file is current, so the service
        // still broadcasts DOWNLOADED but leaves the current map without the entry.
        downloaded(other, "http://h/c.mp3", "/x/c.mp3");
        assertEquals(1, count("DOWNLOADED"));
        assertFalse(service.isCached("http://h/c.mp3"));

        // Switching to the other file shows that the entry was recorded there, together with its
        // path.
        service.setCurrentFile(other);
        services.run();
        assertTrue(service.hasFile("http://h/c.mp3"));
        assertEquals("/x/c.mp3", service.getCachePath("http://h/c.mp3"));
    }

    @Test
    public void deleteCacheDeletesTheFileAndBroadcastsDeleted() throws Exception {
        // A real, empty temporary file gives deleteCache something on disk to remove.
        File file = File.createTempFile("cached", ".mp3");
        new FileOutputStream(file).close();
        // The download is reported before the file is selected, and the entry still appears after
        // selecting it, so it was stored under that name.
        downloaded(name, "http://h/d.mp3", file.getPath());
        service.setCurrentFile(name);
        services.run();
        assertTrue(service.hasFile("http://h/d.mp3"));

        // deleteCache returns true at once and the file removal finishes later, so the test waits
        // for the DELETED broadcast.
        assertTrue(service.deleteCache("http://h/d.mp3"));
        services.runUntil(() -> count("DELETED") == 1);
        assertFalse(file.exists());
        assertFalse(service.hasFile("http://h/d.mp3"));
        // A second delete of the same URI returns false, because the entry no longer has a file.
        assertFalse(service.deleteCache("http://h/d.mp3"));
    }
}
