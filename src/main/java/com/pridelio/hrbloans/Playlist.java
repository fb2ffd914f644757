package com.pridelio.hrbloans;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist: its header and its tracks, in order.
 */
public class Playlist {
    public final String id;
    public final String name;
    public final String author;
    public final String source;
    public final String description;
    public final String category;
    public final List<AudioItem> tracks;

    Playlist(String id, String name, String author, String source, String description, String category,
             List<AudioItem> tracks) {
        this.id = id;
        this.name = name;
        this.author = author;
        this.source = source;
        this.description = description;
        this.category = category;
        this.tracks = Collections.unmodifiableList(tracks);
    }

    /**
     * Builds a playlist from track arrays. cancel() may be called from another thread while
     * addTracks() runs; it is checked between tracks.
     */
    public static class PlaylistBuilder {
        private final String id;
        private final String name;
        public String author;
        public String source;
        public String description;
        public String category;
        private final List<AudioItem> tracks = new ArrayList<>();
        private volatile boolean pending = true;
        private volatile boolean running;
        private volatile boolean cancelled;

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            pending = false;
            running = true;
            for (int i = 0; i < files.length && !cancelled; i++) {
                tracks.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), at(types, i)));
            }
            running = false;
            return this;
        }

        private static String at(String[] values, int i) {
            return (values != null && i < values.length) ? values[i] : "";
        }

        /** Returns null once cancelled. */
        public Playlist build() {
            if (cancelled) {
                return null;
            }
            return new Playlist(id, name, author, source, description, category, new ArrayList<>(tracks));
        }

        public boolean isPending() { return pending; }
        public boolean isRunning() { return running; }
        public boolean isCancelled() { return cancelled; }
        public void cancel() { cancelled = true; }
    }

    /**
     * A playlist stored in one of the app's private files, as JSON, with the time it was written.
     * A manager may set state to CANCELLED from another thread; a read or write under way then
     * stops at its next step.
     */
    public static class PlaylistFile {
        public enum PlaylistFileState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile PlaylistFileState state = PlaylistFileState.PENDING;
        /** When the file was written, in milliseconds since the epoch. */
        public long timestamp;
        private Playlist playlist;

        /** For reading. */
        public PlaylistFile() {
        }

        /** For writing. */
        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() { return state == PlaylistFileState.PENDING; }
        public boolean isRunning() { return state == PlaylistFileState.RUNNING; }
        public boolean isCancelled() { return state == PlaylistFileState.CANCELLED; }
        public boolean hasFailed() { return state == PlaylistFileState.FAILED; }

        /** Throws FileNotFoundException when there is no such file. */
        public void read(Context context, String filename) throws IOException {
            if (!begin()) {
                return;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (FileInputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) > 0) {
                    if (isCancelled()) {
                        return;
                    }
                    bytes.write(buffer, 0, count);
                }
            }
            try {
                JSONObject json = new JSONObject(bytes.toString(StandardCharsets.UTF_8.name()));
                JSONArray items = json.getJSONArray("tracks");
                List<AudioItem> tracks = new ArrayList<>();
                for (int i = 0; i < items.length() && !isCancelled(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    tracks.add(new AudioItem(item.getString("location"), item.getString("title"),
                            item.getString("description"), item.getString("type")));
                }
                timestamp = json.getLong("timestamp");
                playlist = new Playlist(json.getString("id"), json.getString("name"), json.optString("author", null),
                        json.optString("source", null), json.optString("description", null),
                        json.optString("category", null), tracks);
                finish(PlaylistFileState.DONE);
            } catch (JSONException e) {
                finish(PlaylistFileState.FAILED);
            }
        }

        public void write(Context context, String filename) throws IOException {
            if (!begin()) {
                return;
            }
            try {
                JSONArray items = new JSONArray();
                for (AudioItem track : playlist.tracks) {
                    items.put(new JSONObject().put("location", track.location).put("title", track.title)
                            .put("description", track.description).put("type", track.type));
                }
                timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject().put("timestamp", timestamp).put("id", playlist.id)
                        .put("name", playlist.name).put("author", playlist.author).put("source", playlist.source)
                        .put("description", playlist.description).put("category", playlist.category)
                        .put("tracks", items);
                if (isCancelled()) {
                    return;
                }
                try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
                finish(PlaylistFileState.DONE);
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        public Playlist toPlaylist(Context context) {
            return playlist;
        }

        private synchronized boolean begin() {
            if (isCancelled()) {
                return false;
            }
            state = PlaylistFileState.RUNNING;
            return true;
        }

        private synchronized void finish(PlaylistFileState result) {
            if (!isCancelled()) {
                state = result;
            }
        }
    }
}
