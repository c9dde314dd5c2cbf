package com.garvevik.bird.sounds;

import android.os.Environment;

import com.garvevik.bird.sounds.CacheItem.CacheStatus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache: CacheItems keyed by the item's uri, oldest first. Past maxItems the oldest
 * entry is dropped and its file deleted. Every status change goes to statusListener. The cache
 * file written by write() and read by read() is plain JSON shared by the loader, saver and
 * updater.
 */
public class AudioCacheMap {
    public interface FileDeleteListener {
        void onFileDeleted(String key, String path, boolean success);
    }

    /** Stands for "no cache"; AudioCacheService replaces it with a real one. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public StatusListener statusListener;
    public FileDeleteListener deleteListener;
    private final int maxItems;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int maxItems, FileDeleteListener deleteListener) {
        this.maxItems = maxItems;
        this.deleteListener = deleteListener;
    }

    /** The item, or CacheItem.empty() for a key the cache does not hold. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheStatus getStatus(String key) {
        return getItem(key).status;
    }

    public synchronized boolean containsItem(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isItemDownloaded(String key) {
        return getItem(key).isStreamCache;
    }

    /** Sets the downloaded flag, adding the item if needed. */
    public synchronized void setItemFlag(String key, boolean flag) {
        obtain(key).isStreamCache = flag;
    }

    /** Sets the status, adding the item if needed, and tells statusListener when it changed. */
    public void setItemStatus(String key, CacheStatus status) {
        CacheStatus changed = null;
        synchronized (this) {
            CacheItem item = obtain(key);
            if (item.status != status) {
                item.status = status;
                changed = status;
            }
        }
        notifyStatus(key, changed);
    }

    /** setItemStatus that also records the byte position the item has reached. */
    public void setItemStatusAt(String key, int pos, CacheStatus status) {
        synchronized (this) {
            obtain(key).position = pos;
        }
        setItemStatus(key, status);
    }

    public synchronized void setItemSize(String key, int size) {
        obtain(key).size = size;
    }

    /** Keeps the file name of path; the file is looked for under getCacheFolder(). */
    public synchronized void setItemPath(String key, String path) {
        obtain(key).filename = (path != null ? new File(path).getName() : "");
    }

    /** The item's file under getCacheFolder(), or "" when it has none. */
    public synchronized String getItemPath(String key) {
        String filename = getItemFileName(key);
        return filename.length() > 0 ? new File(getCacheFolder(), filename).getPath() : "";
    }

    public synchronized String getItemFileName(String key) {
        String filename = getItem(key).filename;
        return filename != null ? filename : "";
    }

    /** A path under getCacheFolder() named from the uri's last segment and its hash. */
    public String createItemPath(String uri) {
        String name = uri.replaceAll("[?#].*$", "");
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getCacheFolder(), Integer.toHexString(uri.hashCode()) + "_" + name).getPath();
    }

    /** The app's folder for downloads on external storage. */
    public String getCacheFolder() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.garvevik.bird.sounds/files/audio_cache").getPath();
    }

    /** Adds the entries of other, which replace this map's entries under the same keys. */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> entries;
        synchronized (other) {
            entries = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            items.putAll(entries);
            trim();
        }
    }

    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            items.put(key, item);
            trim();
        }
        return item;
    }

    private void trim() {
        Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
        while (items.size() > maxItems && it.hasNext()) {
            final String key = it.next().getKey();
            final String path = getItemPath(key);
            it.remove();
            if (path.length() > 0 && new File(path).exists()) {
                new FileDeleter(new FileDeleter.DeleteCallback() {
                    public void onComplete(boolean success) {
                        FileDeleteListener listener = deleteListener;
                        if (listener != null) {
                            listener.onFileDeleted(key, path, success);
                        }
                    }
                }).execute(path);
            }
        }
    }

    private void notifyStatus(String key, CacheStatus status) {
        StatusListener listener = statusListener;
        if (status != null && listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    /** Reads a cache file written by write(). */
    static AudioCacheMap read(File file) throws IOException, JSONException {
        JSONArray array = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getJSONArray("items");
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            CacheItem item = cache.obtain(o.getString("key"));
            item.status = CacheStatus.valueOf(o.getString("status"));
            item.filename = o.optString("filename", "");
            item.isStreamCache = o.optBoolean("downloaded");
            item.size = o.optInt("size");
            item.position = o.optInt("position");
        }
        return cache;
    }

    /** Writes the cache to a temporary file next to file, then renames it over file. */
    void write(File file) throws IOException, JSONException {
        JSONArray array = new JSONArray();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> e : items.entrySet()) {
                CacheItem item = e.getValue();
                array.put(new JSONObject().put("key", e.getKey()).put("status", item.status.name())
                        .put("filename", item.filename).put("downloaded", item.isStreamCache)
                        .put("size", item.size).put("position", item.position));
            }
        }
        File tmp = File.createTempFile(file.getName(), ".tmp", file.getParentFile());
        try (OutputStream out = new FileOutputStream(tmp)) {
            out.write(new JSONObject().put("items", array).toString().getBytes(StandardCharsets.UTF_8));
        }
        if (!tmp.renameTo(file)) {
            tmp.delete();
            throw new IOException("Unable to write " + file);
        }
    }
}
