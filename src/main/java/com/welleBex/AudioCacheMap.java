package com.welleBex;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The download cache: CacheItems by uri, at most capacity of them. The least recently used entry
 * is dropped past the capacity, and its file is deleted. The main thread and the saver, loader
 * and updater threads use it, so every access holds the map's lock.
 */
public class AudioCacheMap {
    /**
     * A map that stays empty (capacity 0), for comparison by identity.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public volatile ServiceTask.StatusListener statusListener;
    public volatile DeleteCallback deleteCallback;
    private final int capacity;
    /**
     * In access order, so the eldest entry is the least recently used one.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            if (this.size() <= AudioCacheMap.this.capacity) {
                return false;
            }

            String path = eldest.getValue().path;
            if (path != null && path.length() > 0 && (new File(path)).exists()) {
                boolean success = (new File(path)).delete();
                DeleteCallback callback = AudioCacheMap.this.deleteCallback;
                if (callback != null) {
                    callback.onDeleteResult(eldest.getKey(), path, success);
                }
            }

            return true;
        }
    };

    /**
     * Told when the file of an entry dropped past the capacity was deleted, or could not be.
     */
    public interface DeleteCallback {
        void onDeleteResult(String fromUri, String path, boolean success);
    }

    public AudioCacheMap(int capacity, DeleteCallback deleteCallback) {
        this.capacity = capacity;
        this.deleteCallback = deleteCallback;
    }

    /**
     * The entry for uri, created when missing.
     */
    private CacheItem obtain(String uri) {
        CacheItem item = this.items.get(uri);
        if (item == null) {
            item = new CacheItem();
            this.items.put(uri, item);
        }

        return item;
    }

    /**
     * Copies the entries of other into this map. An entry of other replaces this map's entry for
     * the same uri, unless only this map's entry has its file cached.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> otherItems = other.copyItems();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : otherItems.entrySet()) {
                CacheItem own = this.items.get(entry.getKey());
                if (own == null || !own.cached || entry.getValue().cached) {
                    this.items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    private synchronized Map<String, CacheItem> copyItems() {
        LinkedHashMap<String, CacheItem> copy = new LinkedHashMap<>();
        for (Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
            copy.put(entry.getKey(), entry.getValue().copy());
        }

        return copy;
    }

    public synchronized boolean isCached(String uri) {
        CacheItem item = this.items.get(uri);
        return item != null && item.cached;
    }

    public synchronized boolean contains(String uri) {
        return this.items.containsKey(uri);
    }

    /**
     * The full path of the entry's file, or empty when it has none.
     */
    public synchronized String getFilePath(String uri) {
        CacheItem item = this.items.get(uri);
        return item != null && item.path != null ? item.path : "";
    }

    public synchronized void setFilePath(String uri, String path) {
        this.obtain(uri).path = path;
    }

    /**
     * A file in the cache folder named from the uri: its hash in hex plus the extension of its
     * last path segment, so "http://example.org/audio/sample.mp3" gives a name ending in ".mp3".
     */
    public String newFilePath(String uri) {
        String segment = Uri.parse(uri).getLastPathSegment();
        int dot = segment != null ? segment.lastIndexOf('.') : -1;
        String extension = dot >= 0 ? segment.substring(dot) : "";
        return (new File(this.getDirectory(), Integer.toHexString(uri.hashCode()) + extension)).getPath();
    }

    /**
     * Where the download of uri is written: the entry's file path, or a new one when it has none.
     */
    public synchronized String getDownloadPath(String uri) {
        String path = this.getFilePath(uri);
        return path.length() > 0 ? path : this.newFilePath(uri);
    }

    /**
     * The cache folder, on external storage.
     */
    public String getDirectory() {
        return (new File(Environment.getExternalStorageDirectory(), "AudioCache")).getPath();
    }

    /**
     * The status listener hears of every change; setting the same status again is no change.
     */
    public synchronized void setStatus(String uri, CacheItem.Status status) {
        CacheItem item = this.obtain(uri);
        if (item.status != status) {
            item.status = status;
            ServiceTask.StatusListener listener = this.statusListener;
            if (listener != null) {
                listener.onStatusChanged(uri, status);
            }
        }
    }

    public synchronized CacheItem.Status getStatus(String uri) {
        CacheItem item = this.items.get(uri);
        return item != null ? item.status : CacheItem.Status.READY;
    }

    public synchronized void setDownloaded(String uri, boolean downloaded) {
        this.obtain(uri).cached = downloaded;
    }

    /**
     * A copy of the entry, or an empty item for an unknown uri.
     */
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = this.items.get(uri);
        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized void setIndex(String uri, int index) {
        this.obtain(uri).index = index;
    }

    public synchronized void setIndexAndStatus(String uri, int index, CacheItem.Status status) {
        this.obtain(uri).index = index;
        this.setStatus(uri, status);
    }

    /**
     * Writes the map to the app's files folder under fileName: a JSON array of objects with uri,
     * cached, path, status and index, least recently used first.
     */
    void save(Context context, String fileName) throws IOException {
        String text;
        try {
            JSONArray array = new JSONArray();
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
                    CacheItem item = entry.getValue();
                    JSONObject object = new JSONObject();
                    object.put("uri", entry.getKey());
                    object.put("cached", item.cached);
                    object.put("path", item.path);
                    object.put("status", item.status.name());
                    object.put("index", item.index);
                    array.put(object);
                }
            }

            text = array.toString();
        } catch (JSONException e) {
            throw new IOException(e);
        }

        OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        try {
            out.write(text.getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    /**
     * Reads a map written by save into a new map of the given capacity. A missing file throws
     * FileNotFoundException; an unreadable one, IOException.
     */
    static AudioCacheMap load(Context context, String fileName, int capacity) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = context.openFileInput(fileName);
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }

        AudioCacheMap map = new AudioCacheMap(capacity, null);
        try {
            JSONArray array = new JSONArray(bytes.toString("UTF-8"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.cached = object.getBoolean("cached");
                item.path = object.optString("path", "");
                item.status = CacheItem.Status.valueOf(object.getString("status"));
                item.index = object.getInt("index");
                synchronized (map) {
                    map.items.put(object.getString("uri"), item);
                }
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }

        return map;
    }
}
