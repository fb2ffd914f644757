package com.pridelio.hrbloans;

import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.HashMap;

/**
 * Fetches a track's info with MediaMetadataRetriever on a background thread, and answers on the
 * main thread.
 */
public class TrackInfoFetcher {
    public interface Callback {
        void onTrackInfo(TrackInfo trackInfo);

        void onError(String message, int code);
    }

    public static final int ERROR_FILE_NOT_FOUND = -1;
    public static final int ERROR_CANCELLED = -2;
    public static final int ERROR_UNREADABLE = -3;

    private final AudioItem item;
    private final Callback callback;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean cancelled;

    public TrackInfoFetcher(AudioItem item, Callback callback) {
        this.item = item;
        this.callback = callback;
    }

    public void start() {
        new Thread(this::fetch, "TrackInfoFetcher").start();
    }

    public void cancel() {
        cancelled = true;
    }

    private void fetch() {
        String location = item.location;
        boolean remote = location.contains("://");
        if (!remote && !new File(location).exists()) {
            answerError("File not found: " + location, ERROR_FILE_NOT_FOUND);
            return;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (remote) {
                retriever.setDataSource(location, new HashMap<String, String>());
            } else {
                retriever.setDataSource(location);
            }
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            final TrackMetadata metadata = (artist == null && album == null && genre == null)
                    ? null : new TrackMetadata(artist, album, genre);
            mainHandler.post(() -> {
                if (cancelled) {
                    callback.onError("Cancelled", ERROR_CANCELLED);
                } else {
                    callback.onTrackInfo(new TrackInfo(metadata));
                }
            });
        } catch (RuntimeException e) {
            answerError("Unable to read " + location + ": " + e.getMessage(), ERROR_UNREADABLE);
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void answerError(final String message, final int code) {
        mainHandler.post(() -> callback.onError(message, cancelled ? ERROR_CANCELLED : code));
    }
}
