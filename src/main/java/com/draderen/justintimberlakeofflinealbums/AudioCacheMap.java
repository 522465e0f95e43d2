/*
 * Holds the cache state of every URI in one cache file. Readers get CacheItem.empty() for unknown
 * URIs, while setters create the entry on first use. setState notifies statusListener on a real
 * change, mergeFrom folds in another map and reports deleted files to mapListener, and read and
 * write convert to and from JSON, keeping only path and flag.
 */
package com.draderen.justintimberlakeofflinealbums;

import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The URI to CacheItem map of one cache file. Its methods are synchronized, since the loader, saver
 * and updater threads read it too. A cache file is one JSON object of URI to path and flag.
 */
public class AudioCacheMap {
    public interface CacheMapListener {
        void onFileDeleted(String uri, String location, boolean success);
    }

    /**
     * Has no map listener, so a merge into it reports no deletions.
     */
    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(null);

    public CacheMapListener mapListener;
    public CacheStatusListener statusListener;
    /**
     * Guarded by this map's lock; mergeFrom also locks the other map to copy its entries.
     */
    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(CacheMapListener mapListener) {
        this.mapListener = mapListener;
    }

    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // An unknown URI is not added; the caller gets CacheItem.empty() instead.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean hasItem(String uri) {
        return items.containsKey(uri);
    }

    /**
     * These three go through getItem, so they read under the lock; getPath turns a null path into
     * "".
     */
    public boolean isCached(String uri) {
        return getItem(uri).flag;
    }

    public String getPath(String uri) {
        String path = getItem(uri).path;
        return path != null ? path : "";
    }

    public CacheItem.CacheItemState getState(String uri) {
        return getItem(uri).state;
    }

    /**
     * Unlike getItem, this creates and stores an entry, so every setter below works on a URI never
     * seen before.
     */
    private synchronized CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    public void setState(String uri, CacheItem.CacheItemState state) {
        CacheItem item = item(uri);
        // The listener hears only real changes: setting the same state twice notifies once.
        if (item.state != state) {
            item.state = state;
            if (statusListener != null) {
                statusListener.onStatusChanged(uri, state);
            }
        }
    }

    public void setFlag(String uri, boolean flag) {
        item(uri).flag = flag;
    }

    public void setPath(String uri, String path) {
        item(uri).path = path;
    }

    public void setProgress(String uri, int progress) {
        item(uri).progress = progress;
    }

    public String getDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath();
    }

    /**
     * A file in the cache directory, named after the URI's last segment and its hash, so that two
     * URIs get two files.
     */
    public String getTempPath(String uri) {
        String name = uri.substring(uri.lastIndexOf('/') + 1);
        return new File(getDirectory(), Integer.toHexString(uri.hashCode()) + "_" + name).getAbsolutePath();
    }

    /**
     * Copies the other map's items in. Where both hold a URI cached at different paths, this map's
     * file is the one replaced, so it is deleted.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> copy;
        // Entries are copied under the other map's lock, so the file deletions below hold neither
        // lock.
        synchronized (other) {
            copy = new HashMap<>(other.items);
        }
        for (Map.Entry<String, CacheItem> entry : copy.entrySet()) {
            CacheItem mine = getItem(entry.getKey());
            CacheItem theirs = entry.getValue();
            // With mine cached at /a/x.mp3 and theirs at /b/x.mp3, /a/x.mp3 is deleted; an
            // uncached side or equal paths delete nothing.
            if (mine.flag && theirs.flag && !mine.path.equals(theirs.path)) {
                boolean deleted = new File(mine.path).delete();
                if (mapListener != null) {
                    mapListener.onFileDeleted(entry.getKey(), mine.path, deleted);
                }
            }
            synchronized (this) {
                // Their item replaces mine in every case, whatever its flag.
                items.put(entry.getKey(), theirs);
            }
        }
    }

    public synchronized void write(OutputStream out) throws IOException {
        try {
            JSONObject json = new JSONObject();
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                // Only path and flag are written, so state and progress start at their defaults
                // after a read.
                json.put(entry.getKey(), new JSONObject().put("path", entry.getValue().path)
                        .put("flag", entry.getValue().flag));
            }
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    public static AudioCacheMap read(InputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        try {
            // A missing key or a wrong type raises JSONException, which is rethrown as IOException
            // so callers handle one error type.
            JSONObject json = new JSONObject(Playlist.readText(in));
            for (Iterator<String> keys = json.keys(); keys.hasNext();) {
                String uri = keys.next();
                JSONObject item = json.getJSONObject(uri);
                map.setPath(uri, item.getString("path"));
                map.setFlag(uri, item.getBoolean("flag"));
            }
        } catch (JSONException e) {
            throw new IOException("Malformed cache file", e);
        }
        return map;
    }
}
