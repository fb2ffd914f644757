/*
 * Checks the lower-level parts that the jobs rest on, each on its own. These are AudioCacheMap's
 * least-recently-used eviction, merging and path generation, FileDownloader's handling of a file
 * that already exists, and the error codes TrackInfoFetcher reports for a missing file and a
 * cancelled fetch.
 */
package com.pridelio.hrbloans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The rules and error paths that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Before
    public void setUp() throws Exception {
        Host.reset();
    }

    @Test
    public void theCacheMapDropsTheLeastRecentlyUsedItem() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Room for two items; the callback records the key and result of each deletion on
        // eviction.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, result) -> deleted.add(key + " " + result));
        File file = new File(Host.app().getCacheDir(), "a.mp3");
        assertTrue(file.createNewFile());
        map.setPath("a", file.getPath());
        map.setDownloaded("a", true);
        map.setState("b", CacheItem.CacheState.READY);
        // Using a makes b the least recently used, so adding c evicts b, which has no file and
        // adds nothing to deleted.
        map.getItem("a");
        map.setState("c", CacheItem.CacheState.READY);
        assertFalse(map.isTracked("b"));
        assertTrue(deleted.isEmpty());

        // Adding d evicts a, the downloaded item with a file: the callback gets "a true" and the
        // file is removed.
        map.setState("d", CacheItem.CacheState.READY);
        assertEquals("[a true]", deleted.toString());
        assertFalse(file.exists());
    }

    @Test
    public void theCacheMapMergesAndMakesFreshPaths() {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setPath("a", "/old/a.mp3");
        map.setPath("b", "/old/b.mp3");
        AudioCacheMap newer = new AudioCacheMap(10, null);
        newer.setPath("a", "/new/a.mp3");
        // merge takes newer's path for a and keeps the old one for b, which newer lacks.
        map.merge(newer);
        assertEquals("/new/a.mp3 /old/b.mp3", map.getPath("a") + " " + map.getPath("b"));

        // The generated path keeps the .ogg extension despite the query string, and a second call
        // gives a different path.
        String path = map.generatePath("https://example.org/x/song.ogg?session=1");
        assertTrue(path.endsWith(".ogg"));
        assertNotEquals(path, map.generatePath("https://example.org/x/song.ogg?session=1"));
    }

    @Test
    public void anExistingDownloadIsNotFetchedAgain() throws Exception {
        File file = new File(Host.app().getCacheDir(), "done.mp3");
        assertTrue(file.createNewFile());
        List<Intent> received = Host.record("com.pridelio.hrbloans.FileDownloader.broadcast.DOWNLOADED",
                "com.pridelio.hrbloans.FileDownloader.broadcast.DOWNLOADING");

        // TO_PATH already exists, so the service sends only DOWNLOADED and never DOWNLOADING.
        Host.start(new Intent(Host.app(), FileDownloader.class)
                .putExtra("com.pridelio.hrbloans.extra.FROM_URI", "https://example.org/done.mp3")
                .putExtra("com.pridelio.hrbloans.extra.TO_PATH", file.getPath()));

        assertEquals(1, received.size());
        assertEquals("com.pridelio.hrbloans.FileDownloader.broadcast.DOWNLOADED", received.get(0).getAction());
    }

    @Test
    public void trackInfoOfAMissingOrCancelledFetch() {
        final List<Integer> codes = new ArrayList<>();
        TrackInfoFetcher.Callback callback = new TrackInfoFetcher.Callback() {
            @Override
            public void onTrackInfo(TrackInfo trackInfo) {
                codes.add(0);
            }

            @Override
            public void onError(String message, int code) {
                codes.add(code);
            }
        };
        // A missing local file reports code -1. Cancelling right after start reports -2. Each
        // idleUntil waits for one callback, so the codes arrive in this order.
        new TrackInfoFetcher(new AudioItem("/no/such/file.mp3", "A", "", ""), callback).start();
        Host.idleUntil(() -> codes.size() == 1);
        TrackInfoFetcher cancelled = new TrackInfoFetcher(new AudioItem("https://example.org/a.mp3", "A", "", ""), callback);
        cancelled.start();
        cancelled.cancel();
        Host.idleUntil(() -> codes.size() == 2);

        assertEquals("[-1, -2]", codes.toString());
    }
}
