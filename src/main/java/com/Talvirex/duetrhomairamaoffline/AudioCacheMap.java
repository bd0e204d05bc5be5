/*
 * Holds the download records of one cache file in a LinkedHashMap, whose insertion order is the
 * eviction order. Setters that name a new URL create its record through itemFor and may push out
 * the oldest record; setProgress and setComplete only touch records that already exist. Eviction
 * removes the record at once, deletes its file on a FileDeleteTask, and reports later to the
 * listener captured at that moment. save and load turn the records, in map order, into a JSON
 * array of objects with key, path, saved, status and progress.
 */
package com.Talvirex.duetrhomairamaoffline;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The download cache's records, keyed by track URL, oldest first. Adding a record beyond the
 * capacity evicts the oldest one and deletes its file. It is saved to and loaded from a JSON file
 * in the app's files. Its methods are synchronized, since the cache services read and write it on
 * their worker threads.
 */
public class AudioCacheMap {

    /** Told when a record is evicted, with the record's URL, its file's path and whether the file is gone. */
    public interface EvictListener {
        void onEvict(String fileName, String path, boolean successful);
    }

    /**
     * Capacity 0 means any record put into this shared map is evicted straight away, so it never
     * keeps one.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /** The folder that holds the cached files, set by AudioCacheService when it is created. */
    static String directory = "";

    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();
    public EvictListener evictCallback;
    public AudioCacheStatusListener statusCallback;

    public AudioCacheMap(int capacity, EvictListener evictCallback) {
        this.capacity = capacity;
        this.evictCallback = evictCallback;
    }

    /** Returns the record of the URL, adding it (and evicting over capacity) when it is new. */
    private CacheItem itemFor(String fromUrl) {
        CacheItem item = items.get(fromUrl);
        if (item == null) {
            item = new CacheItem(fromUrl);
            put(item);
        }
        return item;
    }

    private void put(CacheItem item) {
        // Replacing an existing key keeps its old place in the order; mergeFrom removes the key
        // first when it wants the record moved to the newest end.
        items.put(item.fileName, item);
        // Example: with capacity 2 holding A then B, putting C makes the size 3, so A is evicted
        // and removed, leaving B then C.
        while (items.size() > capacity) {
            Iterator<CacheItem> oldest = items.values().iterator();
            evict(oldest.next());
            oldest.remove();
        }
    }

    private void evict(final CacheItem item) {
        final String path = item.path;
        // A record with no path, or whose file is already gone, is dropped with no deletion and no
        // callback.
        if ((path == null) || (path.length() == 0) || !new File(path).exists()) return;
        // The listener is read now, so a listener set after this eviction is not told about this
        // record.
        final EvictListener listener = evictCallback;
        new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
            @Override
            public final void onDeleteResult(boolean successful) {
                if (listener != null) listener.onEvict(item.fileName, path, successful);
            }
        }).execute(path);
    }

    private void changeStatus(String fromUrl, CacheItem item, CacheItem.CacheItemStatus status) {
        // An unchanged status neither writes nor calls the listener, so statusCallback sees only
        // real changes.
        if (item.status == status) return;
        item.status = status;
        AudioCacheStatusListener listener = statusCallback;
        if (listener != null) listener.onItemStatusChanged(fromUrl, status);
    }

    public synchronized void setStatus(String fromUrl, CacheItem.CacheItemStatus status) {
        changeStatus(fromUrl, itemFor(fromUrl), status);
    }

    public synchronized void setProgressStatus(String fromUrl, int progress, CacheItem.CacheItemStatus status) {
        CacheItem item = itemFor(fromUrl);
        item.progress = progress;
        changeStatus(fromUrl, item, status);
    }

    public synchronized void setProgress(String fromUrl, int progress) {
        // Unlike setStatus, this never creates a record; an untracked URL is ignored.
        CacheItem item = items.get(fromUrl);
        if (item != null) item.progress = progress;
    }

    public synchronized void setComplete(String fromUrl, boolean complete) {
        CacheItem item = items.get(fromUrl);
        if (item != null) item.saved = complete;
    }

    public synchronized void setPath(String fromUrl, String path) {
        itemFor(fromUrl).path = path;
    }

    public synchronized CacheItem.CacheItemStatus getStatus(String fromUrl) {
        CacheItem item = items.get(fromUrl);
        return item == null ? CacheItem.CacheItemStatus.NONE : item.status;
    }

    public synchronized boolean isTracked(String fromUrl) {
        return items.containsKey(fromUrl);
    }

    /** True when the URL's file is complete. */
    public synchronized boolean isCached(String fromUrl) {
        CacheItem item = items.get(fromUrl);
        return item != null && item.saved;
    }

    /** A copy of the URL's record, or CacheItem.empty() when it is not tracked. */
    public synchronized CacheItem getItem(String fromUrl) {
        CacheItem item = items.get(fromUrl);
        return item == null ? CacheItem.empty() : item.copy();
    }

    public synchronized String getPath(String fromUrl) {
        CacheItem item = items.get(fromUrl);
        return item == null ? "" : item.path;
    }

    /** The URL whose file is at the path, or "". */
    public synchronized String getKey(String filepath) {
        // Linear scan in oldest-first order; the first record with exactly that path wins.
        for (CacheItem item : items.values()) {
            if (item.path.equals(filepath)) return item.fileName;
        }
        return "";
    }

    public String getDirectory() {
        return directory;
    }

    /** The same URL always gets the same file name in the cache folder, keeping its extension. */
    public String generatePath(String fromUrl) {
        String name = fromUrl;
        int query = name.indexOf('?');
        if (query >= 0) name = name.substring(0, query);
        name = name.substring(name.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        // Characters other than letters, digits and dots are stripped from the extension; a name
        // without a dot gets no extension.
        String extension = dot >= 0 ? name.substring(dot).replaceAll("[^A-Za-z0-9.]", "") : "";
        return new File(directory, Integer.toHexString(fromUrl.hashCode()) + extension).getAbsolutePath();
    }

    /** Copies every record of the other map into this one; the other map's record wins. */
    public synchronized void mergeFrom(AudioCacheMap other) {
        List<CacheItem> others;
        // Both maps' locks are held only while the other map's records are copied; the puts below
        // hold only this map's lock.
        synchronized (other) {
            others = new ArrayList<>();
            for (CacheItem item : other.items.values()) others.add(item.copy());
        }
        for (CacheItem item : others) {
            // Removing first moves an existing record to the newest end rather than leaving it in
            // its old place; put may then evict this map's oldest records.
            items.remove(item.fileName);
            put(item);
        }
    }

    /** Writes the records to the file of that name in the app's files. */
    public void save(Context context, String fileName) throws IOException {
        JSONArray array = new JSONArray();
        // The lock is held only while the JSON is built; the file write below runs without it, so
        // other threads can keep updating during disk I/O.
        synchronized (this) {
            try {
                for (CacheItem item : items.values()) {
                    array.put(new JSONObject().put("key", item.fileName).put("path", item.path)
                            .put("saved", item.saved).put("status", item.status.name())
                            .put("progress", item.progress));
                }
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
        // MODE_PRIVATE replaces any earlier contents of the file.
        FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        try {
            out.write(array.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    /** Reads a map saved by save; a missing file throws FileNotFoundException. */
    public static AudioCacheMap load(Context context, String fileName) throws IOException {
        InputStream in = new FileInputStream(context.getFileStreamPath(fileName));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) bytes.write(buffer, 0, n);
        } finally {
            in.close();
        }
        // The capacity comes from AudioCacheService, not from the file, and there is no evict
        // listener. Records beyond the capacity push out the earliest ones, and those files are
        // still deleted.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
        try {
            JSONArray array = new JSONArray(bytes.toString("UTF-8"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                CacheItem item = new CacheItem(object.getString("key"));
                item.path = object.optString("path", "");
                item.saved = object.optBoolean("saved");
                // An unknown status name makes valueOf throw IllegalArgumentException, which
                // becomes an IOException just as bad JSON does; missing optional fields default to
                // an empty path, false, NONE and 0.
                item.status = CacheItem.CacheItemStatus.valueOf(object.optString("status", "NONE"));
                item.progress = object.optInt("progress");
                map.put(item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }
}
