/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and ends each with a local broadcast carrying a filename, playlist id or status name. A loaded
 * or expanded playlist becomes the static current playlist, which expand and save then read, so
 * both depend on an earlier load or setCurrentPlaylist. Every status change goes through
 * setStatus, which keeps it in a field and in shared preferences, where the static helpers read
 * it. Cancel requests are handled on the main thread in onStartCommand: they set a flag and mark
 * the running file operation or builder cancelled, and onHandleIntent checks these once its
 * blocking work returns.
 */
package com.pridelio.hrbloans;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1583752392_5a4fdeea28_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX  = "com.pridelio.hrbloans.Audioplayer_1583752392_5a4fdeea28.PlaylistManager.";

    private static final String ACTION_SAVE    = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_LOAD    = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND  = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL  = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PREFIX        = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_SAVED    = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_LOADED   = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR             = BROADCAST_PREFIX + "ERROR";

    private static final String EXTRA_PREFIX = "com.pridelio.hrbloans.PlaylistManager.extra.";

    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_STATUS   = EXTRA_PREFIX + "STATUS";

    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * Read only by the load action; createLoadIntent sets it to 0, which turns the age check off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * Status is kept in this preferences file under PREFS_STATUS, so other components can read it
     * through readStatus without a reference to the service.
     */
    private static final String PREFS_FILENAME = "com.pridelio.hrbloans.Audioplayer_1583752392_5a4fdeea28.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";

    /**
     * Static, so it outlives each service instance: load and expand replace it, expand and save
     * read it. While it is null, expand reports ERROR_EXPANDING and save reports ERROR_SAVING.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread; storage and expander hold the file operation or builder the
     * worker started last, so a cancel can reach it.
     */
    private volatile Playlist.PlaylistFile storage;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile boolean cancelled;
    private volatile PlaylistStatus status;
    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1583752392_5a4fdeea28_PlaylistManager() {
        super("Audioplayer_1583752392_5a4fdeea28_PlaylistManager");
        // This UNKNOWN lives only in memory; nothing is stored until the first setStatus, so
        // readStatus still returns the previously stored value.
        status = PlaylistStatus.UNKNOWN;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the file operation is not marked cancelled, so a save keeps
        // running; otherwise a pending or running load or save is. The builder is cancelled
        // whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if ((null != storage) && (storage.isPending() || storage.isRunning())) {
                storage.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
            }
        }
        if ((null != expander) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handling cancel here, on the main thread, lets it take effect during a running task;
        // queued to onHandleIntent it would wait behind that task.
        if (null != intent) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (null != storage) {
                    storage.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
                }
                if (null != expander) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The intent is still passed on to IntentService; no branch in onHandleIntent matches
        // ACTION_CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (null != intent) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, Audioplayer_1583762642_38eef1057b_PlaylistManager.ONE_DAY_MILLISECS);
                // A null or empty filename skips reading and ends with ERROR_LOADING and an error
                // broadcast.
                if ((null != filename) && !"".equals(filename)) {
                    Playlist result = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation wins over the result: even a successful read, for which
                    // loadPlaylist already set FRESH and notified AudioService, is dropped and
                    // reported as CANCELLED_LOADING.
                    if (cancelled || ((storage != null) && storage.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                    } else {
                        if (null != result) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = result;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion reads the shared current playlist; a null one goes straight to
                // ERROR_EXPANDING with an error broadcast that has neither filename nor id.
                Playlist input = currentPlaylist;
                Playlist output = null;
                if (null != input) {
                    String id = input.id;
                    // Missing resource extras default to 0; the four arrays reach addTracks as
                    // files, titles, descriptions and types, in that order.
                    int filesResIdentifier = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResIdentifier = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descResIdentifier = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesResIdentifier = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, and savePlaylist then rejects it with
                    // ERROR_SAVING.
                    boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, input.id);
                        return;
                    } else if ((null != input) && (null != getResources())) {
                        // The builder is stored in the field before the slow work so a cancel from
                        // onStartCommand or onDestroy can reach it; metadata comes from the input,
                        // tracks from resources.
                        expander = new Playlist.PlaylistBuilder(input.id, input.name);
                        if (null != expander) {
                            String[] files = getResources().getStringArray(filesResIdentifier);
                            String[] titles = getResources().getStringArray(titlesResIdentifier);
                            String[] descriptions = getResources().getStringArray(descResIdentifier);
                            String[] types = getResources().getStringArray(typesResIdentifier);
                            expander.author = input.author;
                            expander.source = input.source;
                            expander.description = input.description;
                            expander.category = input.category;
                            output = expander.addTracks(files, titles, descriptions, types).build();
                        }
                    }
                    if (null != expander) {
                        if (expander.isCancelled()) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            sendErrorBroadcast(null, id);
                            return;
                        }
                    }
                    // With save set, the status moves on to SAVED or ERROR_SAVING, so a later
                    // readStatus no longer shows EXPANDED.
                    if (output != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(input);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = output;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, output.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                        if (save) {
                            savePlaylist(output, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Setting SAVING here keeps onDestroy from cancelling the write.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }

    /**
     * Returns a playlist only when status ends FRESH; otherwise null, with status ERROR_LOADING,
     * STALE or NOT_FOUND, or still LOADING if the read was cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist result = null;
        storage = new Playlist.PlaylistFile();
        if (storage != null) {
            try {
                // Taken before reading, so time spent reading does not count towards the file's
                // age.
                long now = System.currentTimeMillis();
                storage.read(this, filename);
                if (storage.isCancelled() || storage.hasFailed()) {
                    // Nothing to convert
                    if (storage.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // Check file age
                    long fileAgeMillisecs = now - storage.timestamp;
                    // A limit of 0 or below accepts any age. Otherwise the age must be within
                    // 0..limit: limit 60000 and a stamp 30000 ms before now give age 30000, so
                    // FRESH; a stamp in the future gives a negative age, so STALE.
                    if ((maxAgeMillisecs <= 0) || ((fileAgeMillisecs >= 0) && (fileAgeMillisecs <= maxAgeMillisecs))) {
                        result = storage.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch must come
                // first to report NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * success becomes true only when write returns without an IOException; a null input, a null or
     * empty filename or a failed write all end in ERROR_SAVING and an error broadcast, otherwise
     * SAVED and a saved broadcast.
     */
    private void savePlaylist(Playlist input, String filename) {
        boolean success = false;
        if ((null != input) && (null != filename) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            storage = new Playlist.PlaylistFile(input);
            if (storage != null) {
                try {
                    storage.write(this, filename);
                    success = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVED);
            sendSavedBroadcast(filename);
        }
    }

    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        persistStatus(PREFS_STATUS, newStatus);
    }

    private void persistStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so the value is stored before setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing was ever stored; otherwise the last value setStatus wrote,
     * which onDestroy does not reset.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS)) {
            result = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * These read the stored status rather than a live field, so they work from any context of the
     * app, with or without the service running.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 means loads started here accept a file of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1583752392_5a4fdeea28_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void sendSavedBroadcast(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status extra is taken from the current field, so setStatus must run first; filename and
     * id are added only when non-null.
     */
    private void sendErrorBroadcast(String filename, String playlistKey) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (null != filename) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (null != playlistKey) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistKey);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * @return the prefix shared by this service's actions and broadcasts
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
