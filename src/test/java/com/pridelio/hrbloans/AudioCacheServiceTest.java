package com.pridelio.hrbloans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String BROADCAST = "com.pridelio.hrbloans.AudioCache.broadcast.";
    private static final String EXTRA = "com.pridelio.hrbloans.extra.";
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService cache;
    private List<Intent> received;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        cache = create();
        received = Host.record(BROADCAST + "SAVED", BROADCAST + "LOADED", BROADCAST + "ERROR", BROADCAST + "DELETED",
                BROADCAST + "DOWNLOADED", BROADCAST + "STATUS_CHANGE");
    }

    @After
    public void tearDown() {
        for (String name : new String[] {"a.json", "b.json", "old.json", "other.json"}) {
            AudioCacheService.removeMap(name);
        }
    }

    /** Creates the service as Android does, and reaches it as a client through its binder. */
    @SuppressWarnings("unchecked")
    private AudioCacheService create() {
        controller = Robolectric.buildService(AudioCacheService.class).create();
        return ((ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent())).getService();
    }

    private static Intent action(String name, String filename) {
        return new Intent("com.pridelio.hrbloans.AudioCache.action." + name).putExtra(EXTRA + "FILENAME", filename);
    }

    private static void writeCache(String filename, String key, String path) throws Exception {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setPath(key, path);
        map.setDownloaded(key, true);
        try (FileOutputStream out = Host.app().openFileOutput(filename, Context.MODE_PRIVATE)) {
            map.write(out);
        }
    }

    private static AudioCacheMap readCache(String filename) throws Exception {
        AudioCacheMap map = new AudioCacheMap(10, null);
        try (FileInputStream in = Host.app().openFileInput(filename)) {
            map.read(in);
        }
        return map;
    }

    /** A downloaded file, tracked in the current cache file b.json. */
    private File cachedFile() throws Exception {
        File file = new File(Host.app().getCacheDir(), "song.mp3");
        assertTrue(file.createNewFile());
        writeCache("b.json", "https://example.org/song.mp3", file.getPath());
        cache.setCurrentFile("b.json");
        Host.runStartedServices();
        assertTrue(cache.isDownloaded("https://example.org/song.mp3"));
        return file;
    }

    private String last() {
        return received.get(received.size() - 1).getAction().substring(BROADCAST.length());
    }

    @Test
    public void savesAndLoadsTheCache() throws Exception {
        cache.setDownloaded("https://example.org/a.mp3", true);
        cache.setState("https://example.org/b.mp3", CacheItem.CacheState.READY);
        cache.onStartCommand(action("SAVE_CACHE", "a.json"), 0, 1);
        Host.runStartedServices();
        assertEquals("SAVED", last());

        cache.onStartCommand(action("SAVE_CACHE", "a.json").putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 2);
        assertNull(shadowOf(Host.app()).getNextStartedService());

        // a change made before the saver's result arrives is saved by the next save of changes
        cache.onStartCommand(action("SAVE_CACHE", "a.json"), 0, 3);
        Intent save = shadowOf(Host.app()).getNextStartedService();
        AudioCacheSaver saver = Robolectric.buildService(AudioCacheSaver.class, save).create().get();
        saver.onStartCommand(save, 0, 1);
        do {
            Thread.sleep(5);
        } while (shadowOf(saver).getStopSelfId() < 1);
        cache.setState("https://example.org/c.mp3", CacheItem.CacheState.READY);
        Host.idle();
        cache.onStartCommand(action("SAVE_CACHE", "a.json").putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 4);
        Host.runStartedServices();

        controller.destroy();
        AudioCacheService.removeMap("a.json");
        AudioCacheService reloaded = create();
        reloaded.setCurrentFile("a.json");
        Host.runStartedServices();
        assertEquals("LOADED", last());
        assertTrue(reloaded.isDownloaded("https://example.org/a.mp3"));
        assertTrue(reloaded.isTracked("https://example.org/b.mp3"));
        assertTrue(reloaded.isTracked("https://example.org/c.mp3"));

        reloaded.onStartCommand(action("LOAD_CACHE", "missing.json"), 0, 1);
        Host.runStartedServices();
        assertEquals("ERROR", last());
    }

    @Test
    public void switchingFilesSavesTheOldAndLoadsTheNew() throws Exception {
        cache.setCurrentFile("a.json");
        Host.runStartedServices();
        cache.setDownloaded("https://example.org/a.mp3", true);
        writeCache("b.json", "https://example.org/b.mp3", "/cache/b.mp3");

        cache.setCurrentFile("b.json");
        Host.runStartedServices();

        assertTrue(Host.has(received, BROADCAST + "SAVED"));
        assertEquals("LOADED", last());
        assertTrue(readCache("a.json").isDownloaded("https://example.org/a.mp3"));
        assertEquals("/cache/b.mp3", cache.getPath("https://example.org/b.mp3"));
        assertFalse(cache.isTracked("https://example.org/a.mp3"));
    }

    @Test
    public void mergesAnOldFileAndDeletesIt() throws Exception {
        cache.setCurrentFile("a.json");
        Host.runStartedServices();
        cache.setDownloaded("https://example.org/a.mp3", true);
        writeCache("old.json", "https://example.org/old.mp3", "/cache/old.mp3");

        cache.mergeAndDelete("old.json");
        Host.runStartedServices();
        Host.idleUntil(() -> !Host.app().getFileStreamPath("old.json").exists());

        assertEquals("LOADED", last());
        assertTrue(cache.isDownloaded("https://example.org/a.mp3"));
        assertEquals("/cache/old.mp3", cache.getPath("https://example.org/old.mp3"));
        cache.mergeAndDelete("old.json");
        assertNull(shadowOf(Host.app()).getNextStartedService());
    }

    @Test
    public void deletesACachedFile() throws Exception {
        File file = cachedFile();

        cache.onStartCommand(new Intent("com.pridelio.hrbloans.AudioCache.action.DELETE")
                .putExtra(EXTRA + "FROM_URI", "https://example.org/song.mp3"), 0, 1);
        Host.idleUntil(() -> Host.has(received, BROADCAST + "DELETED"));

        assertFalse(file.exists());
        assertFalse(cache.isDownloaded("https://example.org/song.mp3"));
    }

    @Test
    public void evictsTheLeastRecentlyUsedDownload() throws Exception {
        File file = cachedFile();

        for (int i = 0; i < AudioCacheService.getDefaultCacheSize(); i++) {
            cache.setState("https://example.org/" + i + ".mp3", CacheItem.CacheState.READY);
        }
        Host.idle();

        assertTrue(Host.has(received, BROADCAST + "DELETED"));
        assertFalse(file.exists());
        assertFalse(cache.isTracked("https://example.org/song.mp3"));
    }

    @Test
    public void recordsADownloadInAnotherCacheFile() throws Exception {
        android.support.v4.content.LocalBroadcastManager.getInstance(Host.app()).sendBroadcast(
                new Intent("com.pridelio.hrbloans.FileDownloader.broadcast.DOWNLOADED").addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra(EXTRA + "FROM_URI", "https://example.org/x.mp3").putExtra(EXTRA + "TO_PATH", "/cache/x.mp3")
                        .putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "other.json"));
        Host.idle();
        Host.runStartedServices();

        assertEquals("DOWNLOADED", last());
        AudioCacheMap other = readCache("other.json");
        assertTrue(other.isDownloaded("https://example.org/x.mp3"));
        assertEquals("/cache/x.mp3", other.getPath("https://example.org/x.mp3"));
    }

    @Test
    public void broadcastsStateChanges() {
        cache.setState("https://example.org/a.mp3", CacheItem.CacheState.QUEUED);
        Host.idle();

        assertEquals("STATUS_CHANGE", last());
        assertEquals("QUEUED", received.get(0).getStringExtra(EXTRA + "STATUS"));
    }
}
