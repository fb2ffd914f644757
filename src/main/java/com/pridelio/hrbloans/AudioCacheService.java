/*
 * Runs an Android service that owns the in-memory audio cache map for the selected cache file and
 * coordinates the helper services that download, save, load and update it. Commands arrive as
 * intents in onStartCommand or as direct calls through the binder. Downloads go to FileDownloader,
 * persistence to AudioCacheSaver and AudioCacheLoader, and downloads tagged with another cache
 * file to AudioCacheUpdater. Each helper reports back through local broadcasts caught by the four
 * inner receivers, which update the current map, the pending-key set and the activeTasks counter,
 * and re-announce results as AudioCache broadcasts. A foreground notification stays up while
 * activeTasks is above zero, and when the count drops to zero unsaved changes are saved first.
 * Maps are also kept in a static registry keyed by cache file name, shared by every instance in
 * the process.
 */
package com.pridelio.hrbloans;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheListener {
    /**
     * Passed as the first constructor argument of every AudioCacheMap this service creates, so all
     * of its maps get the same value.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Static, so registered maps outlive a single service instance and can be found by any code in
     * the process through findMap. It is created lazily by registerMap and stays null until then;
     * a ConcurrentHashMap rejects null keys and values, which registerMap avoids by checking both.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Raised by showForeground for each queued download and lowered by the receivers when a
     * pending download ends. It is clamped at zero, which is where the notification is removed.
     */
    private int activeTasks;
    /**
     * Name of the cache file currentMap belongs to. While it is empty no file is selected, and
     * setCurrentFile then merges the unnamed map into the one it selects.
     */
    private String currentFilename = "";
    /**
     * A load queued behind the running save: the saver receiver starts it once that save ends, and
     * it is cleared when its load starts or completes.
     */
    private String nextFilename = "";
    /**
     * Name of the save in flight, or empty. startSaver refuses a second save of the same name, and
     * the saver receiver ignores results for any other name.
     */
    private String savingFilename;
    /**
     * Name of the load in flight, or empty. startLoader drops repeats of it, and the loader
     * receiver clears it when that load ends for the current file.
     */
    private String loadingFilename;
    /**
     * Keys whose downloads this service is waiting for. An ArraySet ignores duplicate adds, and
     * the field is set back to null whenever it empties.
     */
    private Set<String> pendingFiles;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheListener.StatusCallback statusListener;
    /**
     * Given to every map this service owns, for deletions the map performs itself. Success becomes
     * a DELETED broadcast, and failure becomes an ERROR broadcast with the path in the message.
     */
    private AudioCacheMap.MapDeleteListener mapDeleteListener = (String key, String path, final boolean result) -> {
        if (result) {
            broadcastDeleted(key, path);
        } else {
            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };
    /**
     * Field initializers run in declaration order, so mapDeleteListener above is already set here,
     * while mapStatusListener below is still null.
     */
    private AudioCacheMap currentMap = new AudioCacheMap(getDefaultCacheSize(), mapDeleteListener);
    /**
     * Every state change of the current map marks it unsaved by moving lastChangeTime. The change
     * is broadcast as STATUS_CHANGE and is also passed to statusListener when one is set.
     */
    private AudioCacheListener.StatusCallback mapStatusListener = (String key, CacheItem.CacheState state) -> {
        lastChangeTime = System.currentTimeMillis();
        broadcastStatus(key, state);
        if (statusListener != null) {
            statusListener.onStatusChanged(key, state);
        }
    };
    /**
     * Both times are System.currentTimeMillis() values. lastChangeTime moves on every status
     * change, and lastSaveTime moves only when a SAVED broadcast for savingFilename arrives, to the
     * time that save was started.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Taken when a save starts, and copied into lastSaveTime only when that save reports SAVED.
     */
    private long saveStartTime;
    /**
     * All broadcasts into and out of this service go through this process-local manager, so none
     * of them leave the app.
     */
    LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        // Points the shared AudioCacheMap directory at an audio folder inside the app cache
        // directory; startDownload creates the map directory with mkdirs before each download.
        AudioCacheMap.setDirectory(new File(getCacheDir(), "audio").getPath());

        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android 8.0 (API 26). The id matches the one given
        // to the notification builder, and low importance with no lights, vibration, badge or
        // lock-screen content keeps the frequent progress updates quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = getString(R.string.audio_manager_notification_channel);
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", channelName,
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Replaces a missing map, or the EMPTY sentinel, with a fresh map of the default size.
        if ((currentMap == null) || (currentMap == AudioCacheMap.EMPTY)) {
            currentMap = new AudioCacheMap(getDefaultCacheSize(), mapDeleteListener);
        }

        // Attached here rather than in the field initializer, because mapStatusListener is
        // declared after currentMap.
        currentMap.statusCallback = mapStatusListener;

        // Each receiver is registered once per instance and removed again in onDestroy. Each
        // filter lists exactly the helper actions handled by the matching inner class.
        if (downloaderReceiver == null) {
            IntentFilter bcReceiverFilter = new IntentFilter("com.pridelio.hrbloans.FileDownloader.broadcast.DOWNLOADED");
            bcReceiverFilter.addAction("com.pridelio.hrbloans.FileDownloader.broadcast.DOWNLOADING");
            bcReceiverFilter.addAction("com.pridelio.hrbloans.FileDownloader.broadcast.PROGRESS");
            bcReceiverFilter.addAction("com.pridelio.hrbloans.FileDownloader.broadcast.CANCELLED");
            bcReceiverFilter.addAction("com.pridelio.hrbloans.FileDownloader.broadcast.ERROR");
            bcReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, bcReceiverFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter bcReceiverFilter = new IntentFilter("com.pridelio.hrbloans.AudioCacheSaver.broadcast.SAVED");
            bcReceiverFilter.addAction("com.pridelio.hrbloans.AudioCacheSaver.broadcast.CANCELLED");
            bcReceiverFilter.addAction("com.pridelio.hrbloans.AudioCacheSaver.broadcast.ERROR");
            bcReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, bcReceiverFilter);
                // savingFilename starts as null; it is set to empty here to match the reset done
                // in onDestroy.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter bcReceiverFilter = new IntentFilter("com.pridelio.hrbloans.AudioCacheLoader.broadcast.LOADED");
            bcReceiverFilter.addAction("com.pridelio.hrbloans.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            bcReceiverFilter.addAction("com.pridelio.hrbloans.AudioCacheLoader.broadcast.CANCELLED");
            bcReceiverFilter.addAction("com.pridelio.hrbloans.AudioCacheLoader.broadcast.ERROR");
            bcReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, bcReceiverFilter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter bcReceiverFilter = new IntentFilter("com.pridelio.hrbloans.AudioCacheUpdater.broadcast.SAVED");
            bcReceiverFilter.addAction("com.pridelio.hrbloans.AudioCacheUpdater.broadcast.CANCELLED");
            bcReceiverFilter.addAction("com.pridelio.hrbloans.AudioCacheUpdater.broadcast.ERROR");
            bcReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, bcReceiverFilter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY, returned below, means the system does not restart this service with a
        // null intent after killing it.
        String action = intent.getAction();
        // START and SET_ITEM do nothing beyond bringing the service up, which runs onCreate on the
        // first start.
        if (action.equals("com.pridelio.hrbloans.AudioCache.action.START")) {
        } else if (action.equals("com.pridelio.hrbloans.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.pridelio.hrbloans.extra.FILENAME");
            // A missing or empty FILENAME falls back to the current file. If both are empty,
            // startSaver receives an empty name and does nothing.
            if (((filename == null) || (filename.length() == 0)) && (currentFilename != null) && (currentFilename.length() > 0)) {
                filename = currentFilename;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.pridelio.hrbloans.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save runs only while lastChangeTime is later than
            // lastSaveTime.
            if ( (!onlyIfChanged) || hasUnsavedChanges()) {
                startSave(filename);
            }
        } else if (action.equals("com.pridelio.hrbloans.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.pridelio.hrbloans.extra.FILENAME");
            if (((filename == null) || (filename.length() == 0)) && (currentFilename != null) && (currentFilename.length() > 0)) {
                filename = currentFilename;
            }
            // Uses the same fallback as the save. startLoader then ignores an empty name and any
            // name that is already loading.
            startLoader(filename);
        } else if (action.equals("com.pridelio.hrbloans.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.pridelio.hrbloans.AudioCache.action.DOWNLOAD")) {
            String key = intent.getStringExtra("com.pridelio.hrbloans.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.pridelio.hrbloans.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.pridelio.hrbloans.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.pridelio.hrbloans.extra.AUTOPLAY_INTENT");
            // The sender never gets the boolean result; outcomes arrive later as AudioCache
            // broadcasts.
            startDownload(key, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.pridelio.hrbloans.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.pridelio.hrbloans.extra.FROM_URI");
            deleteCachedFile(key);
        }
        return START_NOT_STICKY;
    }

    /**
     * Every call uses the same notification id, so the shown notification is replaced rather than
     * added, while each call still counts one more task.
     */
    private void showForeground(Notification notification) {
        activeTasks++;
        startForeground(R.id.audio_download_notification, notification);
    }

    private boolean hasUnsavedChanges() {
        // Example: a change at 5000 ms after a save that started at 4000 ms gives true. A save
        // started at 6000 ms that then reports SAVED makes it false.
        return lastChangeTime > lastSaveTime;
    }

    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            // Saves under currentFilename. With no file selected, the empty name makes startSaver
            // do nothing.
            startSaver(currentFilename, currentMap);
        }
    }

    private void startSave(String filename) {
        startSaver(filename, currentMap);
    }

    private void startSaver(String filename, AudioCacheMap map) {
        // A save of the same name that is already running is not started again. A different name
        // replaces savingFilename, so the receiver accepts only the newest save's result.
        if ((filename != null) && (filename.length() > 0) && (map != null) && (!filename.equals(savingFilename))) {
            Intent bcIntent = new Intent(this, AudioCacheSaver.class);
            // The map is registered under the filename before the saver starts, so findMap returns
            // it for that name.
            registerMap(filename, map);
            bcIntent.putExtra("com.pridelio.hrbloans.extra.FILENAME", filename);
            savingFilename = filename;
            // Recorded before the start, so changes made during the save stay newer than the save
            // time.
            saveStartTime = System.currentTimeMillis();
            // From Android 8.0 this starts the saver as a foreground service, which must then call
            // startForeground promptly; below that it is a plain startService.
            ContextCompat.startForegroundService(this, bcIntent);
        }
    }

    final void startLoader(String filename) {
        // A repeat of the load already in progress is dropped. A finished, cancelled or failed
        // load clears loadingFilename, so the same name can be loaded again.
        if ((filename != null) && (filename.length() > 0) && (!filename.equals(loadingFilename))) {
            Intent bcIntent = new Intent(this, AudioCacheLoader.class);
            bcIntent.putExtra("com.pridelio.hrbloans.extra.FILENAME", filename);
            loadingFilename = filename;
            // Unlike the saver, the loader is started as an ordinary background service.
            startService(bcIntent);
            if (filename.equals(nextFilename)) {
                nextFilename = "";
            }
        }
    }

    /**
     * A null map removes the entry, and null or empty names are ignored. Because the registry is
     * static, this works without a service instance.
     */
    public static void registerMap(String filename, AudioCacheMap map) {
        if ((filename != null) && (filename.length() > 0)) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }

            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before anything was ever registered, or when nothing
     * is registered under the name.
     */
    public static AudioCacheMap findMap(String filename) {
        if ((filename != null) && (filename.length() > 0) && (cacheMaps != null)) {
            return cacheMaps.get(filename);
        }
        return null;
    }

    /**
     * The name must not be null. Files flagged notfound_ in preferences are skipped, as is the
     * current file itself. Any other file is loaded with MERGE_AND_DELETE, and
     * AudioCacheLoaderReceiver merges and removes it when LOADED arrives.
     */
    public final void mergeAndDelete(String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;
            // The preferences file is named after the class's simple name, the same file that
            // markNotFound writes to.
            SharedPreferences sharedPref = getSharedPreferences(AudioCacheService.class.getSimpleName(), MODE_PRIVATE);
            if (sharedPref != null) {
                notFound = sharedPref.getBoolean("notfound_" + filename, false);
            }
            if ((!notFound) && (!filename.equals(currentFilename))) {
                final Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.pridelio.hrbloans.extra.FILENAME", filename);
                intent.putExtra("com.pridelio.hrbloans.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * With no registered map for the name, an empty placeholder is registered and a load is
     * started; the later LOADED broadcast calls this again with merge set. With a registered map,
     * the listeners move onto it and, if merge is set, it is merged with the old current map
     * before it becomes current. currentFilename is updated in both cases.
     */
    private void selectMap(String filename, boolean merge) {
        AudioCacheMap map = AudioCacheService.findMap(filename);
        if (map == null) {
            currentMap = new AudioCacheMap(getDefaultCacheSize(), mapDeleteListener);
            currentMap.statusCallback = mapStatusListener;

            registerMap(filename, currentMap);
            startLoader(filename);
        } else {
            map.deleteListener = mapDeleteListener;
            map.statusCallback = mapStatusListener;

            if (merge && (currentMap != null) && (map != currentMap)) {
                // Skipped when the registered map is already current, so a map is never merged
                // with itself.
                map.merge(currentMap);
            }
            currentMap = map;
        }
        currentFilename = filename;
    }

    /**
     * The name must not be null. An empty name, or the name that is already current, changes
     * nothing.
     */
    public final void setCurrentFile(String filename) {
        if (filename.length() > 0) {
            if (currentMap != null) {
                if (filename.equals(currentFilename)) {
                } else {
                    // When switching from one named file to another, the old map is registered and
                    // saved under its own name, and the new file starts without its entries.
                    if ((currentFilename != null) && (currentFilename.length() > 0)) {
                        registerMap(currentFilename, currentMap);
                        startSave(currentFilename);
                        selectMap(filename, false);
                    } else {
                        // On the first selection, entries gathered while no file was named, such
                        // as downloads started early, are merged into the selected file's map.
                        selectMap(filename, true);
                    }
                }
            } else {
                // After onDestroy has cleared the map, there is nothing to merge.
                selectMap(filename, false);
            }
        }
    }

    private void addPending(String key) {
        if (pendingFiles == null) {
            pendingFiles = new ArraySet<>();
        }
        pendingFiles.add(key);
    }

    /**
     * Returns false for a null key, and also once the set has been dropped after emptying.
     */
    final boolean isPending(String key) {
        return (pendingFiles != null) && (key != null) && pendingFiles.contains(key);
    }

    /**
     * Downloads without overwrite or autoplay, and returns the same result as startDownload.
     */
    public final boolean download(String key) {
        return startDownload(key, false, false, null);
    }

    /**
     * Built once and reused, so each later build() carries the last content text and progress set
     * on it. startDownload clears the text before showing the notification.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle( getString(R.string.status_downloading) )
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * A key already pending returns true without another notification. Otherwise it returns true
     * when the file is already cached or a download was queued, and false when there is no map, no
     * key or no network. Only a queued download adds a foreground task.
     */
    public final boolean startDownload(final String key, boolean overwrite, final boolean autoplay, final PendingIntent autoplayIntent) {
        // A pending key is never queued twice, so repeated requests for one item add no further
        // foreground task.
        if (isPending(key)) {
            return true;
        }

        if ((currentMap != null) && (key != null) && (key.length() > 0)) {
            // Only an entry marked downloaded whose file still exists counts as cached. A marked
            // entry whose file is gone falls through and is downloaded again, and overwrite skips
            // this check entirely.
            if ( (!overwrite) && (currentMap.isDownloaded(key)) ) {
                String path = currentMap.getPath(key);
                File file = new File(path);
                if (file.exists()) {
                    currentMap.setState(key, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(key, path);
                    return true;
                }
            }

            // Checked after the cache lookup, so cached files are still reported while offline.
            if (NetworkUtil.isAvailable()) {
                final Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();

                // Raises activeTasks before the downloader starts, so the receivers have a count
                // to lower when the result arrives.
                showForeground(notification);

                currentMap.setState(key, CacheItem.CacheState.QUEUED);

                // mkdirs does nothing when the directory already exists, and its result is not
                // checked.
                File dir = new File(currentMap.getDirectory());
                dir.mkdirs();

                // A fresh path is generated and stored for every queued download, replacing any
                // earlier path for the key.
                String tempPath = currentMap.generatePath(key);
                currentMap.setPath(key, tempPath);

                Intent bcIntent = new Intent(this, FileDownloader.class);
                bcIntent.putExtra("com.pridelio.hrbloans.extra.FROM_URI", key);
                bcIntent.putExtra("com.pridelio.hrbloans.extra.TO_PATH", currentMap.getPath(key));
                bcIntent.putExtra("com.pridelio.hrbloans.extra.ACCEPT_HEADER", "audio/*");
                bcIntent.putExtra("com.pridelio.hrbloans.extra.AUTOPLAY", autoplay);
                // Tags the download with the current cache file name. FileDownloaderReceiver
                // compares this tag with currentFilename to decide whether the result belongs to
                // this map or goes to AudioCacheUpdater.
                bcIntent.putExtra("com.pridelio.hrbloans.extra.AUDIO_CACHE_FILENAME", currentFilename);
                bcIntent.putExtra("com.pridelio.hrbloans.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    bcIntent.putExtra("com.pridelio.hrbloans.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The downloader always receives OVERWRITE false; the overwrite argument only
                // decides whether the cache check above is skipped.
                bcIntent.putExtra("com.pridelio.hrbloans.extra.OVERWRITE", false);
                ArrayList<String> badTypes = new ArrayList<>();
                badTypes.add("text/html");
                bcIntent.putStringArrayListExtra("com.pridelio.hrbloans.extra.UNACCEPTABLE_MIME_TYPES", badTypes);

                startService(bcIntent);

                // The receivers remove the key from pendingFiles when the download ends, and use
                // it to decide whether to lower activeTasks.
                addPending(key);
                return true;
            }
        }
        return false;
    }

    public final void cancelDownload(String key) {
        // Only queued or downloading keys get a CANCEL request, and keys in any other state are
        // left alone. The downloader's CANCELLED broadcast, handled in FileDownloaderReceiver,
        // then sets the CANCELLED state and lowers activeTasks.
        if ((currentMap != null) && (key != null) && (key.length() > 0)) {
            CacheItem.CacheState state = currentMap.getState(key);
            if ( (state == CacheItem.CacheState.QUEUED) || (state == CacheItem.CacheState.DOWNLOADING) ) {
                Intent bcIntent = new Intent("com.pridelio.hrbloans.FileDownloader.action.CANCEL",
                        null, getApplicationContext(), FileDownloader.class);
                bcIntent.putExtra("com.pridelio.hrbloans.extra.FROM_URI", key);
                bcIntent.putExtra("com.pridelio.hrbloans.extra.TIMESTAMP", System.currentTimeMillis());
                // The cache file tag lets the resulting CANCELLED broadcast be matched against
                // currentFilename.
                bcIntent.putExtra("com.pridelio.hrbloans.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(bcIntent);
            }
        }
    }

    /**
     * This returns true whenever the key is marked downloaded, even with an empty path. The real
     * outcome of a deletion arrives later as a DELETED or ERROR broadcast.
     * When the file is already gone, the flag is cleared here with no broadcast.
     */
    public final boolean deleteCachedFile(final String key) {
        if ( (currentMap != null) && (key != null) && (key.length() > 0) ) {
            if (currentMap.isDownloaded(key)) {
                final String path = currentMap.getPath(key);
                if ( (path != null) && (path.length() > 0) ) {
                    final File file = new File(path);
                    if ( file.exists() ) {
                        // On success the entry is unmarked and reset to READY before DELETED is
                        // broadcast. On failure the entry keeps its downloaded flag and only an
                        // ERROR is sent.
                        FileDeleteTask task = new FileDeleteTask(result -> {
                            if (result) {
                                currentMap.setDownloaded(key, false);
                                currentMap.setState(key, CacheItem.CacheState.READY);
                                broadcastDeleted(key, path);
                            } else {
                                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                            }
                        });
                        task.execute(path);
                    } else {
                        currentMap.setDownloaded(key, false);
                        currentMap.setState(key, CacheItem.CacheState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * These accessors forward to currentMap. After onDestroy sets it to null, they return empty
     * values or false, and the setters do nothing.
     */
    public final String getCacheDirPath() {
        if (currentMap != null) {
            return currentMap.getDirectory();
        } else {
            return "";
        }
    }

    /**
     * CacheItem.empty() stands in when there is no map, so callers always receive an item rather
     * than null.
     */
    public final CacheItem getItem(String key) {
        if (currentMap != null) {
            return currentMap.getItem(key);
        } else {
            return CacheItem.empty();
        }
    }

    public final boolean isTracked(String key) {
        if (currentMap != null) {
            return currentMap.isTracked(key);
        }
        return false;
    }

    public final boolean isDownloaded(String key) {
        if (currentMap != null) {
            return currentMap.isDownloaded(key);
        }
        return false;
    }

    public final void setDownloaded(String key, boolean downloaded) {
        if (currentMap != null) {
            currentMap.setDownloaded(key, downloaded);
        }
    }

    public final void setProgress(String key, int progress) {
        if (currentMap != null) {
            currentMap.setProgress(key, progress);
        }
    }

    public final void setState(String key, CacheItem.CacheState state) {
        if (currentMap != null) {
            currentMap.setState(key, state);
        }
    }

    public final void setProgressState(String key, int progress, CacheItem.CacheState state) {
        if (currentMap != null) {
            currentMap.setProgressState(key, progress, state);
        }
    }

    public final String getPath(String key) {
        if (currentMap != null) {
            return currentMap.getPath(key);
        } else {
            return "";
        }
    }

    public final String getTempPath(String key) {
        if (currentMap != null) {
            return currentMap.getTempPath(key);
        } else {
            return "";
        }
    }

    @Override
    public IBinder onBind(Intent arg) {
        // Each bind returns a new ServiceBinder that wraps this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind, rather than onBind, when clients bind
        // again after all of them have unbound.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first, so no helper result reaches this instance once teardown has
        // begun; the result of the save started below is therefore not received here.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Runs before currentMap is cleared, because startSaver needs the map. It saves under
        // currentFilename only when there are unsaved changes.
        saveIfChanged();

        // The map may stay in the static registry, so its callbacks are detached to keep it from
        // calling into this destroyed service.
        if (currentMap != null) {
            currentMap.statusCallback = null;
            currentMap.deleteListener = null;
        }
        currentMap = null;

        super.onDestroy();
    }

    /**
     * Receives FileDownloader results. A result is applied to currentMap when its cache file tag
     * equals currentFilename or currentMap tracks the key. A DOWNLOADED result with any other tag
     * is also passed on to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String intentFilename = intent.getStringExtra("com.pridelio.hrbloans.extra.AUDIO_CACHE_FILENAME");
            // A missing tag never matches, so such results are applied only when the key is
            // tracked.
            boolean isCurrentFilename = (intentFilename != null) && intentFilename.equals(currentFilename);
            if ("com.pridelio.hrbloans.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.pridelio.hrbloans.extra.FROM_URI");
                // The key is added to pendingFiles again; for a key queued here the set already
                // holds it and nothing changes.
                if ((key != null) && (key.length() > 0) && (isCurrentFilename || currentMap.isTracked(key))) {
                    String path = intent.getStringExtra("com.pridelio.hrbloans.extra.TO_PATH");
                    currentMap.setState(key, CacheItem.CacheState.DOWNLOADING);
                    addPending(key);
                    broadcastDownloading(key, path);
                }
            }
            if ("com.pridelio.hrbloans.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.pridelio.hrbloans.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    if (isCurrentFilename || currentMap.isTracked(key)) {
                        final String path = intent.getStringExtra("com.pridelio.hrbloans.extra.TO_PATH");
                        currentMap.setDownloaded(key, true);
                        currentMap.setState(key, CacheItem.CacheState.DOWNLOADED);

                        if (intent.getBooleanExtra("com.pridelio.hrbloans.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.pridelio.hrbloans.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    // Autoplay fires after the file is marked downloaded, and a
                                    // cancelled PendingIntent is ignored.
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Evaluated before the key leaves pendingFiles, because isPending would
                        // return false afterwards.
                        final boolean decrementCounter = isCurrentFilename || isPending(key);
                        if (pendingFiles != null) {
                            pendingFiles.remove(key);
                            if (pendingFiles.isEmpty()) {
                                pendingFiles = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        // Example: with two downloads queued, activeTasks goes from 2 to 1 on the
                        // first result and from 1 to 0 on the second, which saves unsaved changes
                        // and removes the notification. Clamping stops a stray result from driving
                        // the count below zero.
                        if (decrementCounter) {
                            activeTasks--;
                            if (activeTasks <= 0) {
                                activeTasks = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    if (! isCurrentFilename) {
                        // the download belongs to another cache file, let the updater record it there
                        String path = intent.getStringExtra("com.pridelio.hrbloans.extra.TO_PATH");
                        // Forwarded only when the cache file tag, key and path are all non-empty.
                        // This block and the one above can both run when the key is tracked here
                        // under another tag.
                        if ( (intentFilename != null) && (!intentFilename.isEmpty()) &&
                                (key != null) && (!key.isEmpty()) &&
                                (path != null) && (!path.isEmpty()) ) {
                            Intent bcIntent = new Intent("com.pridelio.hrbloans.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All original extras travel on, including any autoplay flag and
                                // intent; the three explicit extras are then set over them.
                                bcIntent.putExtras(intent.getExtras());
                            }
                            bcIntent.putExtra("com.pridelio.hrbloans.extra.AUDIO_CACHE_FILENAME", intentFilename);
                            bcIntent.putExtra("com.pridelio.hrbloans.extra.KEY", key);
                            bcIntent.putExtra("com.pridelio.hrbloans.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, bcIntent);
                        }
                    }
                }
            }
            if ("com.pridelio.hrbloans.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.pridelio.hrbloans.extra.FROM_URI");
                if ((key != null) && (key.length() > 0) && (isCurrentFilename || currentMap.isTracked(key))) {
                    long progress = intent.getLongExtra("com.pridelio.hrbloans.extra.PROGRESS_BYTES", 0);
                    long max = intent.getLongExtra("com.pridelio.hrbloans.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.pridelio.hrbloans.extra.TO_PATH");
                    String fileName = "";
                    // Keeps the last path segment. Example: a/b/c.mp3 gives c.mp3, a path with
                    // only backslashes such as x\y.mp3 gives y.mp3, and a path with neither
                    // separator is shown whole.
                    if (path != null) {
                        int pos = path.lastIndexOf('/');
                        if (pos < 0) {
                            pos = path.lastIndexOf('\\');
                        }
                        if (pos >= 0) {
                            fileName = path.substring(pos + 1);
                        } else {
                            fileName = path;
                        }
                    }
                    final Notification notification = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int) max, (int) progress, false)
                            .build();
                    // Posting under the foreground notification id replaces the shown notification
                    // in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            if ("com.pridelio.hrbloans.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.pridelio.hrbloans.extra.FROM_URI");
                if ((key != null) && (key.length() > 0) && (isCurrentFilename || currentMap.isTracked(key))) {
                    // pendingFiles and the counter are touched only when the key was pending here
                    // or the tag is current, so cancels of other downloads leave activeTasks
                    // alone.
                    currentMap.setState(key, CacheItem.CacheState.CANCELLED);
                    final boolean decrementCounter = isCurrentFilename || isPending(key);
                    if (decrementCounter) {
                        if (pendingFiles != null) {
                            pendingFiles.remove(key);
                            if (pendingFiles.isEmpty()) {
                                pendingFiles = null;
                            }
                        }
                        activeTasks--;
                        if (activeTasks <= 0) {
                            activeTasks = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.pridelio.hrbloans.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.pridelio.hrbloans.extra.FROM_URI");
                if ((key != null) && (key.length() > 0) && (isCurrentFilename || currentMap.isTracked(key))) {
                    currentMap.setState(key, CacheItem.CacheState.ERROR);
                    String errorMessage = intent.getStringExtra("com.pridelio.hrbloans.extra.ERROR_MESSAGE");
                    // A message from the downloader is passed on with the key as FILE. Without
                    // one, a generic ERROR with an empty FILE is sent.
                    if ( (errorMessage != null) && (errorMessage.length() > 0) ) {
                        Intent bcIntent = new Intent();
                        bcIntent.setAction("com.pridelio.hrbloans.AudioCache.broadcast.ERROR");
                        bcIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                        bcIntent.putExtra("com.pridelio.hrbloans.extra.ERROR_MESSAGE", errorMessage);
                        bcIntent.putExtra("com.pridelio.hrbloans.extra.FILE", key);
                        broadcastManager.sendBroadcast(bcIntent);
                    } else {
                        broadcastError();
                    }
                    final boolean decrementCounter = isCurrentFilename || isPending(key);
                    if (decrementCounter) {
                        if (pendingFiles != null) {
                            pendingFiles.remove(key);
                            if (pendingFiles.isEmpty()) {
                                pendingFiles = null;
                            }
                        }
                        activeTasks--;
                        if (activeTasks <= 0) {
                            activeTasks = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives AudioCacheSaver results. Each result is ignored unless its FILENAME equals
     * savingFilename, so the result of an older save cannot clear a newer one. Each of the three
     * outcomes frees savingFilename and starts the queued nextFilename load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pridelio.hrbloans.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String myFilename = intent.getStringExtra("com.pridelio.hrbloans.extra.FILENAME");
                if ((myFilename != null) && myFilename.equals( savingFilename )) {
                    // The start time of the save is used, so changes made while the saver was
                    // running still count as unsaved.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(myFilename);
                    savingFilename = "";

                    if ((nextFilename != null) && (nextFilename.length() > 0)) {
                        startLoader(nextFilename);
                        nextFilename = "";
                    }
                }
            }
            // Neither a cancelled nor a failed save moves lastSaveTime, so the map stays marked
            // unsaved and saveIfChanged can save it again.
            if ("com.pridelio.hrbloans.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String myFilename = intent.getStringExtra("com.pridelio.hrbloans.extra.FILENAME");
                if ((myFilename != null) && myFilename.equals( savingFilename )) {
                    broadcastCancelled(myFilename);
                    savingFilename = "";

                    if ((nextFilename != null) && (nextFilename.length() > 0)) {
                        startLoader(nextFilename);
                        nextFilename = "";
                    }
                }
            }
            if ("com.pridelio.hrbloans.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String myFilename = intent.getStringExtra("com.pridelio.hrbloans.extra.FILENAME");
                if ((myFilename != null) && myFilename.equals( savingFilename )) {
                    broadcastError();
                    savingFilename = "";

                    if ((nextFilename != null) && (nextFilename.length() > 0)) {
                        startLoader(nextFilename);
                        nextFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Receives AudioCacheLoader results, both for plain loads of the current file and for
     * MERGE_AND_DELETE loads requested by mergeAndDelete.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pridelio.hrbloans.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String myFilename = intent.getStringExtra("com.pridelio.hrbloans.extra.FILENAME");
                if ((myFilename != null) && (myFilename.length() > 0)) {
                    // Example: with current file a and merged file b, the map registered for b is
                    // merged with currentMap and becomes current, and it is registered under a.
                    // The stored file b is then deleted, notfound_b is set so mergeAndDelete skips
                    // b later, and b's registry entry is removed.
                    if (intent.getBooleanExtra("com.pridelio.hrbloans.extra.MERGE_AND_DELETE", false)) {
                        boolean ready = false;
                        if ((myFilename != null) && (myFilename.length() > 0) && (! myFilename.equals(currentFilename))) {
                            AudioCacheMap map = AudioCacheService.findMap(myFilename);
                            if (map != null) {
                                map.deleteListener = mapDeleteListener;
                                map.statusCallback = mapStatusListener;

                                if ((map != currentMap) && (currentMap != null)) {
                                    map.merge(currentMap);
                                }
                                currentMap = map;

                                registerMap(currentFilename, currentMap);

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory.
                                File file = AudioCacheService.this.getFileStreamPath( myFilename );
                                String path = file.getAbsolutePath();
                                if ( file.exists() ) {
                                    // the merged file is removed, the result is not needed
                                    FileDeleteTask task = new FileDeleteTask(result -> {
                                    });
                                    task.execute(path);
                                }
                                AudioCacheService.markNotFound(AudioCacheService.this, myFilename);
                                AudioCacheService.removeMap(myFilename);
                                ready = true;
                            }
                        }
                        // Moving lastChangeTime marks the merged map unsaved, so the next
                        // saveIfChanged writes it under currentFilename. Nothing is broadcast when
                        // no registered map was found.
                        if (ready) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(myFilename);
                        }
                    } else {
                        // A plain load is applied only while its file is still the current one.
                        if ( (myFilename.equals(currentFilename)) ) {
                            // Adopts the map now registered under the name and merges the old
                            // current map into it when the two differ.
                            selectMap(myFilename, true);

                            if (myFilename.equals(nextFilename)) {
                                nextFilename = "";
                            }
                            // Marking the map changed makes the next saveIfChanged write it back.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(myFilename);

                            loadingFilename = "";
                        }
                    }
                }
            }
            if ("com.pridelio.hrbloans.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String myFilename = intent.getStringExtra("com.pridelio.hrbloans.extra.FILENAME");
                if ((myFilename != null) && (myFilename.equals(loadingFilename))) {
                    broadcastCancelled(myFilename);
                    loadingFilename = "";
                }
            }
            if ("com.pridelio.hrbloans.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String myFilename = intent.getStringExtra("com.pridelio.hrbloans.extra.FILENAME");
                // For merge loads, a missing file is only flagged notfound_, so mergeAndDelete
                // does not try it again, and no error is broadcast.
                if ( intent.getBooleanExtra("com.pridelio.hrbloans.extra.MERGE_AND_DELETE", false) ) {
                    markNotFound(AudioCacheService.this, myFilename);
                } else {
                    if ((myFilename != null) && (myFilename.equals(loadingFilename))) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
            if ("com.pridelio.hrbloans.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String myFilename = intent.getStringExtra("com.pridelio.hrbloans.extra.FILENAME");
                // Errors of merge loads are ignored, which leaves the current map unchanged.
                if ( ! intent.getBooleanExtra("com.pridelio.hrbloans.extra.MERGE_AND_DELETE", false) ) {
                    if ((myFilename != null) && (myFilename.equals(loadingFilename))) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Receives AudioCacheUpdater results for downloads that were forwarded because they belonged
     * to another cache file. A result lowers activeTasks only for keys still in pendingFiles.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pridelio.hrbloans.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.pridelio.hrbloans.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    String path = intent.getStringExtra("com.pridelio.hrbloans.extra.PATH");

                    // The forwarded extras still carry the original autoplay flag and intent, so
                    // autoplay can fire here.
                    if (intent.getBooleanExtra("com.pridelio.hrbloans.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.pridelio.hrbloans.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // DOWNLOADED is announced in both branches, but only a pending key also lowers
                    // activeTasks.
                    if (isPending(key)) {
                        if (pendingFiles != null) {
                            pendingFiles.remove(key);
                            if (pendingFiles.isEmpty()) {
                                pendingFiles = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeTasks--;
                        if (activeTasks <= 0) {
                            activeTasks = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            if ("com.pridelio.hrbloans.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.pridelio.hrbloans.extra.KEY");
                if ((key != null) && (key.length() > 0) && isPending(key)) {
                    if (pendingFiles != null) {
                        pendingFiles.remove(key);
                        if (pendingFiles.isEmpty()) {
                            pendingFiles = null;
                        }
                    }
                    activeTasks--;
                    if (activeTasks <= 0) {
                        activeTasks = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            if ("com.pridelio.hrbloans.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.pridelio.hrbloans.extra.KEY");
                if ((key != null) && (key.length() > 0) && isPending(key)) {
                    if (pendingFiles != null) {
                        pendingFiles.remove(key);
                        if (pendingFiles.isEmpty()) {
                            pendingFiles = null;
                        }
                    }
                    activeTasks--;
                    if (activeTasks <= 0) {
                        activeTasks = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * The broadcast helpers send process-local intents with CATEGORY_DEFAULT, identifying items by
     * FROM_URI or FILE and cache files by FILENAME.
     */
    final void broadcastDownloading(String key, String path) {
        Intent bcIntent = new Intent();
        bcIntent.setAction("com.pridelio.hrbloans.AudioCache.broadcast.DOWNLOADING");
        bcIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        bcIntent.putExtra("com.pridelio.hrbloans.extra.FROM_URI", key);
        bcIntent.putExtra("com.pridelio.hrbloans.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(bcIntent);
    }

    final void broadcastDownloaded(String key, String path) {
        Intent bcIntent = new Intent();
        bcIntent.setAction("com.pridelio.hrbloans.AudioCache.broadcast.DOWNLOADED");
        bcIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        bcIntent.putExtra("com.pridelio.hrbloans.extra.FROM_URI", key);
        bcIntent.putExtra("com.pridelio.hrbloans.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(bcIntent);
    }

    private void broadcastAlreadyInCache(String key, String path) {
        Intent bcIntent = new Intent();
        bcIntent.setAction("com.pridelio.hrbloans.AudioCache.broadcast.ALREADY_IN_CACHE");
        bcIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        bcIntent.putExtra("com.pridelio.hrbloans.extra.FROM_URI", key);
        bcIntent.putExtra("com.pridelio.hrbloans.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(bcIntent);
    }

    final void broadcastSaved(String filename) {
        Intent bcIntent = new Intent();
        bcIntent.setAction("com.pridelio.hrbloans.AudioCache.broadcast.SAVED");
        bcIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        bcIntent.putExtra("com.pridelio.hrbloans.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(bcIntent);
    }

    final void broadcastLoaded(String filename) {
        Intent bcIntent = new Intent();
        bcIntent.setAction("com.pridelio.hrbloans.AudioCache.broadcast.LOADED");
        bcIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        bcIntent.putExtra("com.pridelio.hrbloans.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(bcIntent);
    }

    final void broadcastCancelled(String filename) {
        Intent bcIntent = new Intent();
        bcIntent.setAction("com.pridelio.hrbloans.AudioCache.broadcast.CANCELLED");
        bcIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        bcIntent.putExtra("com.pridelio.hrbloans.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(bcIntent);
    }

    final void broadcastDeleted(String key, String path) {
        Intent bcIntent = new Intent();
        bcIntent.setAction("com.pridelio.hrbloans.AudioCache.broadcast.DELETED");
        bcIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        bcIntent.putExtra("com.pridelio.hrbloans.extra.FROM_URI", key);
        bcIntent.putExtra("com.pridelio.hrbloans.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(bcIntent);
    }

    /**
     * A generic error with an empty FILE, used when no message or key is at hand.
     */
    final void broadcastError() {
        Intent bcIntent = new Intent();
        bcIntent.setAction("com.pridelio.hrbloans.AudioCache.broadcast.ERROR");
        bcIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        bcIntent.putExtra("com.pridelio.hrbloans.extra.FILE", "");
        broadcastManager.sendBroadcast(bcIntent);
    }

    /**
     * The state is sent as its enum name, so receivers compare strings rather than enum values.
     */
    final void broadcastStatus(String key, CacheItem.CacheState state) {
        Intent bcIntent = new Intent();
        bcIntent.setAction("com.pridelio.hrbloans.AudioCache.broadcast.STATUS_CHANGE");
        bcIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        bcIntent.putExtra("com.pridelio.hrbloans.extra.STATUS", state.name());
        bcIntent.putExtra("com.pridelio.hrbloans.extra.FILE", key);
        broadcastManager.sendBroadcast(bcIntent);
    }

    /**
     * Callers pass a cache key as filename, and it is sent as FILE next to the message.
     */
    final void broadcastErrorMessage(String filename, String message) {
        Intent bcIntent = new Intent();
        bcIntent.setAction("com.pridelio.hrbloans.AudioCache.broadcast.ERROR");
        bcIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        bcIntent.putExtra("com.pridelio.hrbloans.extra.ERROR_MESSAGE", message);
        bcIntent.putExtra("com.pridelio.hrbloans.extra.FILE", filename);
        broadcastManager.sendBroadcast(bcIntent);
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background, so a
     * following mergeAndDelete already sees the flag. Null or empty names are ignored.
     */
    private static void markNotFound(Context context, String filename) {
        if ( (filename != null) && (filename.length()>0) ) {
            SharedPreferences sharedPref = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), MODE_PRIVATE);
            if (sharedPref != null) {
                SharedPreferences.Editor editor = sharedPref.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Drops the registry entry without touching the map object or its callbacks.
     */
    public static void removeMap(String filename) {
        if ( (filename != null) && (filename.length() > 0) ) {
            if (cacheMaps != null) {
                cacheMaps.remove(filename);
            }
        }
    }
}
