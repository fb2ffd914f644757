/*
 * Downloads files over HTTP on an IntentService worker, one request at a time. Each step is
 * reported as a local broadcast: DOWNLOADING, PROGRESS, and then DOWNLOADED, CANCELLED or ERROR.
 * Cancel requests skip the queue in onStartCommand and are recorded per URI with a timestamp. The
 * worker compares each request's own timestamp against that record before starting, after each
 * read and after the copy. The body is written to a .part file, which is renamed to the target
 * only when the expected byte count arrived.
 */
package com.pridelio.hrbloans;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one URI at a time into a file: the body goes to TO_PATH + ".part" and is renamed to
 * TO_PATH once complete. Every broadcast carries the request's extras.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.pridelio.hrbloans.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "com.pridelio.hrbloans.FileDownloader.broadcast.";
    private static final String EXTRA_PREFIX = "com.pridelio.hrbloans.extra.";
    private static final String EXTRA_FROM_URI = EXTRA_PREFIX + "FROM_URI";
    private static final String EXTRA_TO_PATH = EXTRA_PREFIX + "TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = EXTRA_PREFIX + "ACCEPT_HEADER";
    private static final String EXTRA_TIMESTAMP = EXTRA_PREFIX + "TIMESTAMP";
    private static final String EXTRA_OVERWRITE = EXTRA_PREFIX + "OVERWRITE";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES = EXTRA_PREFIX + "PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = EXTRA_PREFIX + "TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";
    /**
     * Progress broadcasts are throttled to one per 250 ms, plus a final one before the rename.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 250;

    /**
     * The time of the latest cancel request for each URI. Requests made before it are cancelled.
     * Written on the main thread, read by the worker.
     */
    private static final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /** A cancel is handled here, because the worker would only see it after the running download. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // A cancel without a timestamp uses the current time, so it cancels every request for
            // the URI made up to now. Example: a request stamped 1000 and a cancel stamped 1500
            // give 1000 <= 1500, so the request is cancelled, while a later request stamped 2000
            // still runs.
            cancelTimes.put(intent.getStringExtra(EXTRA_FROM_URI), intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
        }
        // The cancel intent is still queued by the superclass, and onHandleIntent returns on it at
        // once.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel intents were already recorded in onStartCommand.
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        final String uri = intent.getStringExtra(EXTRA_FROM_URI);
        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        if (isCancelled(intent)) {
            broadcast(intent, "CANCELLED");
            return;
        }
        // Unless OVERWRITE is set, an existing target counts as downloaded without any network
        // request.
        if (!intent.getBooleanExtra(EXTRA_OVERWRITE, false) && new File(toPath).exists()) {
            broadcast(intent, "DOWNLOADED");
            return;
        }
        broadcast(intent, "DOWNLOADING");
        File partFile = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA_ACCEPT_HEADER));
            int code = connection.getResponseCode();
            // Only 2xx statuses continue. Example: a 404 is reported as "HTTP 404 for" followed by
            // the URI.
            if (code < 200 || code > 299) {
                broadcastError(intent, "HTTP " + code + " for " + uri);
                return;
            }
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (contentType != null && unacceptable != null
                    && unacceptable.contains(contentType.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                broadcastError(intent, "Unacceptable content type " + contentType + " for " + uri);
                return;
            }
            // An unknown length (-1) becomes 0, so the completeness check below passes for any
            // number of bytes.
            long total = Math.max(0, connection.getContentLengthLong());
            long done = 0;
            long lastProgress = System.currentTimeMillis();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partFile)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) > 0) {
                    // Checked before the write, so the chunk just read is dropped once a cancel
                    // applies.
                    if (isCancelled(intent)) {
                        break;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    if (System.currentTimeMillis() - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgress = System.currentTimeMillis();
                        broadcastProgress(intent, done, total);
                    }
                }
            }
            // Checked again after the loop, because a break closes the streams but leaves the part
            // file on disk.
            if (isCancelled(intent)) {
                partFile.delete();
                broadcast(intent, "CANCELLED");
                return;
            }
            // Example: with a Content-Length of 1000 and a stream that ends at 600 bytes, 600 <
            // 1000, so the part file is deleted and an error is sent.
            if (done < total) {
                partFile.delete();
                broadcastError(intent, "Only " + done + " of " + total + " bytes came for " + uri);
                return;
            }
            // A last progress report gives receivers the final count, whatever the throttle
            // allowed.
            broadcastProgress(intent, done, total);
            // renameTo reports failure by returning false rather than throwing, so it is checked
            // here.
            if (!partFile.renameTo(new File(toPath))) {
                partFile.delete();
                broadcastError(intent, "Unable to write " + toPath);
                return;
            }
            broadcast(intent, "DOWNLOADED");
        } catch (IOException e) {
            // Also covers a failed connect or read, and any partial body is deleted.
            partFile.delete();
            broadcastError(intent, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private boolean isCancelled(Intent request) {
        Long cancelTime = cancelTimes.get(request.getStringExtra(EXTRA_FROM_URI));
        // A request without TIMESTAMP counts as 0, so any recorded cancel for its URI cancels it.
        // No entry is ever removed, so a cancel keeps applying to every request stamped up to its
        // time.
        return cancelTime != null && request.getLongExtra(EXTRA_TIMESTAMP, 0) <= cancelTime;
    }

    private void broadcastProgress(Intent request, long done, long total) {
        Intent extras = new Intent();
        extras.putExtra(EXTRA_PROGRESS_BYTES, done);
        extras.putExtra(EXTRA_TOTAL_BYTES, total);
        broadcast(request, "PROGRESS", extras);
    }

    private void broadcastError(Intent request, String message) {
        Intent extras = new Intent();
        extras.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast(request, "ERROR", extras);
    }

    private void broadcast(Intent request, String name) {
        broadcast(request, name, new Intent());
    }

    private void broadcast(Intent request, String name, Intent extras) {
        Intent broadcast = new Intent(BROADCAST_PREFIX + name);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras are copied first and the event's own extras second, so
        // PROGRESS_BYTES, TOTAL_BYTES or ERROR_MESSAGE win on a clash.
        broadcast.putExtras(request);
        broadcast.putExtras(extras);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
