/*
 * Loads a saved cache file on the IntentService worker thread. The file named in the request is
 * parsed into a fresh AudioCacheMap, which is then registered with AudioCacheService under that
 * same name. The outcome goes out as a local broadcast whose action ends in LOADED, FILE_NOT_FOUND
 * or ERROR.
 */
package com.pridelio.hrbloans;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file into a new map and registers it under the file's name.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_FILENAME = "com.pridelio.hrbloans.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.pridelio.hrbloans.extra.MERGE_AND_DELETE";
    private static final String BROADCAST_PREFIX = "com.pridelio.hrbloans.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        try (FileInputStream in = openFileInput(filename)) {
            // The map has no delete listener, so an item dropped while reading, for going past the
            // default size, deletes its downloaded file with no report.
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            map.read(in);
            // Reached only when read returns normally; a parse failure skips registration and is
            // reported as ERROR.
            AudioCacheService.registerMap(filename, map);
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        // The merge flag is not used here and is passed back unchanged, defaulting to false, for
        // the receiver.
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
