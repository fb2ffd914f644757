/*
 * Saves a registered cache map to the app's private storage from a foreground IntentService. The
 * map is looked up in AudioCacheService by the requested file name and written as JSON into the
 * private file of that name. A local broadcast ending in SAVED or ERROR reports the result, with
 * the file name attached. AudioCacheUpdater also uses the static startInForeground helper.
 */
package com.pridelio.hrbloans;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the cache map registered under a file name to the app's private file of that name.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA_FILENAME = "com.pridelio.hrbloans.extra.FILENAME";
    private static final String BROADCAST_PREFIX = "com.pridelio.hrbloans.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** Started with startForegroundService, so it shows a notification on the cache's channel. */
    static void startInForeground(android.app.Service service) {
        // The notification uses the audio_cache channel and the system download icon, with the
        // channel's string resource as its title.
        Notification notification = new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build();
        service.startForeground(R.id.audio_cache_notification, notification);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Called once per service instance, before the worker handles the first intent.
        startInForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.findMap(filename);
        // ERROR is the default, so both an unregistered name and a failed write leave it in place.
        String result = "ERROR";
        if (map != null) {
            // MODE_PRIVATE replaces any earlier content, so the file holds only this write.
            try (FileOutputStream out = openFileOutput(filename, Context.MODE_PRIVATE)) {
                map.write(out);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
