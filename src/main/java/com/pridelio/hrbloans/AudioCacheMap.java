package com.pridelio.hrbloans;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Maps a download's URI (its key) to its cached item. At most maxItems items are kept: adding one
 * more drops the least recently used, and deletes its file when it was downloaded.
 */
public class AudioCacheMap {
    public interface MapDeleteListener {
        void onDeleted(String key, String path, boolean result);
    }

    /** A shared empty map, treated like a missing one. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /** The folder where downloads go, handed on by AudioCacheService when it is created. */
    private static String directory = "";

    public MapDeleteListener deleteListener;
    public AudioCacheListener.StatusCallback statusCallback;
    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int maxItems, MapDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= maxItems) {
                    return false;
                }
                CacheItem item = eldest.getValue();
                if (item.downloaded) {
                    boolean result = new File(item.path).delete();
                    MapDeleteListener listener = AudioCacheMap.this.deleteListener;
                    if (listener != null) {
                        listener.onDeleted(eldest.getKey(), item.path, result);
                    }
                }
                return true;
            }
        };
    }

    static void setDirectory(String path) {
        directory = path;
    }

    public String getDirectory() {
        return directory;
    }

    public synchronized boolean isTracked(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    private CacheItem track(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public CacheItem.CacheState getState(String key) {
        return getItem(key).state;
    }

    public void setState(String key, CacheItem.CacheState state) {
        synchronized (this) {
            track(key).state = state;
        }
        reportState(key, state);
    }

    public synchronized void setProgress(String key, int progress) {
        track(key).progress = progress;
    }

    public void setProgressState(String key, int progress, CacheItem.CacheState state) {
        synchronized (this) {
            CacheItem item = track(key);
            item.progress = progress;
            item.state = state;
        }
        reportState(key, state);
    }

    private void reportState(String key, CacheItem.CacheState state) {
        if (statusCallback != null) {
            statusCallback.onStatusChanged(key, state);
        }
    }

    public boolean isDownloaded(String key) {
        return getItem(key).downloaded;
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        track(key).downloaded = downloaded;
    }

    public String getPath(String key) {
        return getItem(key).path;
    }

    public synchronized void setPath(String key, String path) {
        track(key).path = path;
    }

    /** A new file in the folder for the key, keeping the extension of the key's file name. */
    public String generatePath(String key) {
        String name = key.replaceFirst("[?#].*$", "");
        name = name.substring(name.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        String extension = (dot >= 0) ? name.substring(dot) : "";
        return new File(directory, UUID.randomUUID() + extension).getPath();
    }

    /** Where a download is written until it is complete. */
    public String getTempPath(String key) {
        return getPath(key) + ".part";
    }

    /** Puts other's items into this map; where both hold a key, other's item wins. */
    public synchronized void merge(AudioCacheMap other) {
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /** Writes key, path and downloaded of each item as JSON. */
    public synchronized void write(OutputStream out) throws IOException {
        try {
            JSONArray array = new JSONArray();
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                array.put(new JSONObject().put("key", entry.getKey()).put("path", entry.getValue().path)
                        .put("downloaded", entry.getValue().downloaded));
            }
            out.write(array.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** Reads items written by write(); an item read back is DOWNLOADED when downloaded, else READY. */
    public synchronized void read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) > 0) {
            bytes.write(buffer, 0, count);
        }
        try {
            JSONArray array = new JSONArray(bytes.toString(StandardCharsets.UTF_8.name()));
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                CacheItem item = track(object.getString("key"));
                item.path = object.getString("path");
                item.downloaded = object.getBoolean("downloaded");
                item.state = item.downloaded ? CacheItem.CacheState.DOWNLOADED : CacheItem.CacheState.READY;
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
