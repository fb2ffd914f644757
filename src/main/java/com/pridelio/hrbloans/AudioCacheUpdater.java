/*
 * Records a finished download in a named cache file. It uses the map registered under that name in
 * AudioCacheService or, when none is registered, reads the file into a fresh map. It then sets the
 * key's path and downloaded flag and rewrites the whole file. It runs in the foreground through
 * AudioCacheSaver.startInForeground. The result is a local broadcast: SAVED carries every extra of
 * the request, while ERROR carries only the key.
 */
package com.pridelio.hrbloans;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Handles SET_DOWNLOADED: records a finished download in a cache file that is not the current one.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.pridelio.hrbloans.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.pridelio.hrbloans.extra.KEY";
    private static final String EXTRA_PATH = "com.pridelio.hrbloans.extra.PATH";
    private static final String BROADCAST_PREFIX = "com.pridelio.hrbloans.AudioCacheUpdater.broadcast.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startInForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        Intent broadcast;
        try {
            AudioCacheMap map = AudioCacheService.findMap(filename);
            if (map == null) {
                // A missing file is treated as an empty cache, so the first download recorded
                // creates the file. Other read failures go to the ERROR branch.
                map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                try (FileInputStream in = openFileInput(filename)) {
                    map.read(in);
                } catch (FileNotFoundException e) {
                    // a new cache file
                }
            }
            // Neither setter fires the status callback. When the map is the registered one, the
            // live map changes as well as the file.
            map.setPath(key, intent.getStringExtra(EXTRA_PATH));
            map.setDownloaded(key, true);
            try (FileOutputStream out = openFileOutput(filename, Context.MODE_PRIVATE)) {
                map.write(out);
            }
            broadcast = new Intent(BROADCAST_PREFIX + "SAVED");
            broadcast.putExtras(intent);
        } catch (IOException e) {
            e.printStackTrace();
            broadcast = new Intent(BROADCAST_PREFIX + "ERROR");
            broadcast.putExtra(EXTRA_KEY, key);
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
