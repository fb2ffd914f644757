package com.pridelio.hrbloans;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private static final String BROADCAST = "com.pridelio.hrbloans.AudioCache.broadcast.";
    private static final String EXTRA = "com.pridelio.hrbloans.extra.";
    private static final byte[] SONG = "0123456789".repeat(3000).getBytes();
    private HttpServer server;
    private final Map<String, Integer> hits = new ConcurrentHashMap<>();
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService cache;
    private List<Intent> received;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            hits.merge(path, 1, Integer::sum);
            boolean slow = path.startsWith("/slow");
            exchange.getResponseHeaders().add("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            if (path.startsWith("/missing")) {
                exchange.sendResponseHeaders(404, -1);
            } else if (path.startsWith("/short")) {
                // promises twice the bytes that it sends, then drops the connection
                exchange.sendResponseHeaders(200, SONG.length * 2L);
                exchange.getResponseBody().write(SONG);
                exchange.getResponseBody().flush();
                throw new java.io.IOException("cut short");
            } else {
                exchange.sendResponseHeaders(200, slow ? SONG.length * 20L : SONG.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    for (int i = 0; i < (slow ? 20 : 1); i++) {
                        out.write(SONG);
                        out.flush();
                        sleep(slow ? 100 : 0);
                    }
                } catch (java.io.IOException e) {
                    // the client went away
                }
            }
            exchange.close();
        });
        server.start();
        controller = Robolectric.buildService(AudioCacheService.class).create();
        cache = controller.get();
        received = Host.record(BROADCAST + "DOWNLOADING", BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE",
                BROADCAST + "ERROR");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private Intent download(String path) {
        return new Intent("com.pridelio.hrbloans.AudioCache.action.DOWNLOAD").putExtra(EXTRA + "FROM_URI", url(path));
    }

    private String[] cachedFiles() {
        String[] files = new File(cache.getCacheDirPath()).list();
        return files != null ? files : new String[0];
    }

    @Test
    public void downloadsIntoTheCache() throws Exception {
        PendingIntent play = PendingIntent.getBroadcast(Host.app(), 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        cache.onStartCommand(download("/song.mp3").putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", play), 0, 1);
        NotificationManager notifications = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        final Notification[] progress = new Notification[1];
        IntentFilter filter = new IntentFilter("com.pridelio.hrbloans.FileDownloader.broadcast.PROGRESS");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(Host.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                progress[0] = shadowOf(notifications).getNotification(R.id.audio_download_notification);
            }
        }, filter);
        Host.runStartedServices();

        assertTrue(Host.has(received, BROADCAST + "DOWNLOADING"));
        assertTrue(Host.has(received, BROADCAST + "DOWNLOADED"));
        CacheItem item = cache.getItem(url("/song.mp3"));
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.path.endsWith(".mp3"));
        assertArrayEquals(SONG, Files.readAllBytes(new File(item.path).toPath()));
        assertEquals("play", shadowOf(Host.app()).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(cache).isForegroundStopped());
        String name = new File(item.path).getName();
        assertEquals(name, progress[0].extras.getString(Notification.EXTRA_TEXT));
        assertEquals(SONG.length, progress[0].extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertTrue(shadowOf(cache).getNotificationShouldRemoved());
    }

    @Test
    public void aCachedTrackIsNotFetchedAgain() throws Exception {
        cache.onStartCommand(download("/song.mp3"), 0, 1);
        Host.runStartedServices();

        cache.onStartCommand(download("/song.mp3"), 0, 2);
        Host.idle();

        assertEquals(BROADCAST + "ALREADY_IN_CACHE", received.get(received.size() - 1).getAction());
        assertFalse(cache.download(""));
        assertTrue(shadowOf(cache).isForegroundStopped());
        assertNull(shadowOf(Host.app()).getNextStartedService());
        assertEquals(1, (int) hits.get("/song.mp3"));
    }

    @Test
    public void refusesWhatIsNotAudio() throws Exception {
        for (String path : new String[] {"/page.html", "/missing.mp3"}) {
            cache.onStartCommand(download(path), 0, 1);
            Host.runStartedServices();

            assertEquals(CacheItem.CacheState.ERROR, cache.getItem(url(path)).state);
            assertEquals(BROADCAST + "ERROR", received.get(received.size() - 1).getAction());
            assertEquals(1, (int) hits.get(path));
        }
        assertEquals(0, cachedFiles().length);
    }

    @Test
    public void refusesADownloadCutShort() throws Exception {
        cache.onStartCommand(download("/short.mp3"), 0, 1);
        Host.runStartedServices();

        assertEquals(CacheItem.CacheState.ERROR, cache.getItem(url("/short.mp3")).state);
        Intent error = received.get(received.size() - 1);
        assertEquals(BROADCAST + "ERROR", error.getAction());
        assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").contains(SONG.length + " of " + SONG.length * 2));
        assertEquals(0, cachedFiles().length);
    }

    @Test
    public void cancelsARunningAndAQueuedDownload() throws Exception {
        assertTrue(cache.download(url("/slow.mp3")));
        assertTrue(cache.download(url("/song.mp3")));
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        downloader.onStartCommand(shadowOf(Host.app()).getNextStartedService(), 0, 1);
        downloader.onStartCommand(shadowOf(Host.app()).getNextStartedService(), 0, 2);
        Host.idleUntil(() -> cache.getItem(url("/slow.mp3")).state == CacheItem.CacheState.DOWNLOADING);

        cache.cancelDownload(url("/slow.mp3"));
        cache.cancelDownload(url("/song.mp3"));
        downloader.onStartCommand(shadowOf(Host.app()).getNextStartedService(), 0, 3);
        downloader.onStartCommand(shadowOf(Host.app()).getNextStartedService(), 0, 4);
        Host.idleUntil(() -> shadowOf(downloader).getStopSelfId() == 4);

        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(url("/slow.mp3")).state);
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(url("/song.mp3")).state);
        assertNull(hits.get("/song.mp3"));
        assertEquals(0, cachedFiles().length);
    }
}
