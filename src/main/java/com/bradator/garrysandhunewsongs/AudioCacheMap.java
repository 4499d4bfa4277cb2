/*
 * Per-file cache index that maps track URIs to CacheItem records, kept in insertion order. Setters
 * create an item on first use and change it under the map's lock. They notify statusListener after
 * the lock is released, and only when a value really changed. newFilePath picks a free storage
 * path for a download, and read and write turn the map into a private file in a versioned binary
 * layout and back.
 */
package com.bradator.garrysandhunewsongs;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache records of one cache file, by key (the track's URI). All methods are synchronized, as
 * the saver, loader and updater threads and the screens' CacheSyncTask use a map while the main
 * thread changes it. Every change of an item's state, keep flag or file path is reported to
 * statusListener.
 */
public class AudioCacheMap {
    interface MapListener {
        void onFileDeleted(String fromPath, String toPath, boolean status);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    // Format of the cache files written by AudioCacheSaver and AudioCacheUpdater
    private static final int FILE_VERSION = 1;

    MapListener mapListener;
    AudioCacheApi.StatusListener statusListener;
    /**
     * Keyed by CacheItem.key. Insertion order is also the order in which write() stores the items.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

    AudioCacheMap(MapListener mapListener) {
        this.mapListener = mapListener;
    }

    public synchronized boolean isTracked(String key) {
        return key != null && items.containsKey(key);
    }

    /**
     * True for an item that has a file path and is kept or downloaded.
     */
    public synchronized boolean isCached(String key) {
        final CacheItem item = key != null ? items.get(key) : null;
        // A DOWNLOADED item without a path is not cached. A kept item with a path counts as cached
        // whatever its state.
        return item != null && item.filePath.length() > 0
            && (item.keep || item.state == CacheItem.CacheItemState.DOWNLOADED);
    }

    public synchronized CacheItem.CacheItemState getState(String key) {
        final CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item.state : CacheItem.CacheItemState.NONE;
    }

    public void setState(String key, CacheItem.CacheItemState state) {
        synchronized (this) {
            final CacheItem item = itemFor(key);
            // itemFor runs before these checks, so a non-empty key becomes tracked even when the
            // state is null or unchanged.
            if (item == null || state == null || item.state == state) {
                return;
            }
            item.state = state;
        }
        // The notification runs after the lock is released, so other threads are not held on the
        // map while the listener works.
        fireStatusChanged(key);
    }

    public void setKeep(String key, boolean keep) {
        synchronized (this) {
            final CacheItem item = itemFor(key);
            if (item == null || item.keep == keep) {
                return;
            }
            item.keep = keep;
        }
        fireStatusChanged(key);
    }

    /**
     * Progress changes never notify the listener and never create an item; an untracked key is
     * ignored.
     */
    public synchronized void setProgress(String key, int progress) {
        final CacheItem item = key != null ? items.get(key) : null;
        if (item != null) {
            item.progress = progress;
        }
    }

    /**
     * The path of the key's cached file, "" when there is none.
     */
    public synchronized String getFilePath(String key) {
        final CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item.filePath : "";
    }

    public void setFilePath(String key, String path) {
        synchronized (this) {
            final CacheItem item = itemFor(key);
            // A null path is stored as "", so getFilePath never returns null, and clearing a path
            // that is already empty fires nothing.
            if (item == null || item.filePath.equals(path != null ? path : "")) {
                return;
            }
            item.filePath = path != null ? path : "";
        }
        fireStatusChanged(key);
    }

    /**
     * A full path in getStorageDir() named after the last segment of the key's URI, made unique
     * against the files there and the paths of the other items, e.g. "song.mp3", "song-1.mp3". A
     * key that already has a path keeps it, so its file is overwritten in place.
     */
    public synchronized String newFilePath(String key) {
        final String filePath = getFilePath(key);
        if (filePath.length() > 0) {
            return filePath;
        }
        String name = key != null ? Uri.parse(key).getLastPathSegment() : null;
        // Characters other than letters, digits, dot, underscore and hyphen become underscores;
        // for example "my song (live).mp3" becomes "my_song__live_.mp3".
        name = name != null ? name.replaceAll("[^A-Za-z0-9._-]", "_") : "";
        // An empty name becomes "audio", and a name starting with a dot such as ".mp3" becomes
        // "audio.mp3".
        if (name.length() == 0 || name.startsWith(".")) {
            name = "audio" + name;
        }
        // The check dot > 0 keeps a leading dot from being split off. "a.b.mp3" splits into the
        // base "a.b" and the extension ".mp3".
        final int dot = name.lastIndexOf('.');
        final String base = dot > 0 ? name.substring(0, dot) : name;
        final String extension = dot > 0 ? name.substring(dot) : "";
        final String dir = getStorageDir();
        String path = new File(dir, name).getAbsolutePath();
        // The counter rises until a name is free both on disk and among the map's own paths, so an
        // item whose file is not written yet still blocks its name.
        for (int i = 1; new File(path).exists() || isPathInUse(path); i++) {
            path = new File(dir, base + "-" + i + extension).getAbsolutePath();
        }
        return path;
    }

    /**
     * The app's external music dir when external storage is mounted, else the app's files dir.
     */
    public String getStorageDir() {
        // Without a context there is no directory to offer, so "" is returned.
        final Context context = CachePrefs.getContext();
        if (context == null) {
            return "";
        }
        // getExternalFilesDir can return null even while storage is mounted, which is why the
        // directory is checked as well.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            final File dir = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
            if (dir != null) {
                return dir.getAbsolutePath();
            }
        }
        return context.getFilesDir().getAbsolutePath();
    }

    /**
     * A copy of the key's item, or an empty item when the key is not tracked.
     */
    public synchronized CacheItem getItem(String key) {
        final CacheItem item = key != null ? items.get(key) : null;
        // A copy is returned, so callers cannot change the stored item without going through the
        // setters and their notifications.
        return item != null ? new CacheItem(item) : CacheItem.empty();
    }

    /**
     * Folds the other map's items into this one; they replace items with the same key.
     */
    public void merge(AudioCacheMap other) {
        // The other map is copied under its own lock before this one is locked, so the two locks
        // are never held together. Merging fires no status notifications.
        final List<CacheItem> others = other.copyItems();
        synchronized (this) {
            for (CacheItem item : others) {
                items.put(item.key, item);
            }
        }
    }

    /**
     * Layout: a version int, an item count, then for each item its key, keep flag, path, state
     * name and progress, in the order read() expects.
     */
    synchronized void write(DataOutputStream out) throws IOException {
        out.writeInt(FILE_VERSION);
        out.writeInt(items.size());
        for (CacheItem item : items.values()) {
            out.writeUTF(item.key);
            out.writeBoolean(item.keep);
            out.writeUTF(item.filePath);
            // States are stored by enum name, so renaming a CacheItemState constant makes earlier
            // files fail to read.
            out.writeUTF(item.state.name());
            out.writeInt(item.progress);
        }
        out.flush();
    }

    /**
     * Reads a map from a file in the app's files dir; FileNotFoundException when there is none,
     * IOException when it is not a cache file.
     */
    static AudioCacheMap read(Context context, String fileName) throws IOException {
        final DataInputStream in =
            new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)));
        try {
            // A version that does not match fails the whole read; no attempt is made to interpret
            // another layout.
            if (in.readInt() != FILE_VERSION) {
                throw new IOException("Unknown cache file version: " + fileName);
            }
            // The new map has no listeners, so loading fires no notifications. A negative count
            // reads no items.
            final AudioCacheMap map = new AudioCacheMap(null);
            // A truncated file ends in an EOFException from these reads, which callers receive as
            // an IOException.
            for (int count = in.readInt(); count > 0; count--) {
                final CacheItem item = new CacheItem(in.readUTF());
                item.keep = in.readBoolean();
                item.filePath = in.readUTF();
                try {
                    item.state = CacheItem.CacheItemState.valueOf(in.readUTF());
                } catch (IllegalArgumentException e) {
                    throw new IOException("Unknown state in cache file: " + fileName);
                }
                item.progress = in.readInt();
                // When the file holds a key twice, the last record wins.
                map.items.put(item.key, item);
            }
            return map;
        } finally {
            // Closing the DataInputStream also closes the file stream beneath it, and this happens
            // even when parsing throws.
            in.close();
        }
    }

    /**
     * Writes this map to a file in the app's files dir.
     */
    void write(Context context, String fileName) throws IOException {
        // MODE_PRIVATE replaces the whole contents of an existing file with that name.
        final DataOutputStream out = new DataOutputStream(
            new BufferedOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE)));
        try {
            write(out);
        } finally {
            out.close();
        }
    }

    private synchronized List<CacheItem> copyItems() {
        final List<CacheItem> copies = new ArrayList<CacheItem>();
        for (CacheItem item : items.values()) {
            copies.add(new CacheItem(item));
        }
        return copies;
    }

    // The key's item, created when the key is new; null for a null or empty key
    private CacheItem itemFor(String key) {
        if (key == null || key.length() == 0) {
            return null;
        }
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
        }
        return item;
    }

    /**
     * Linear scan over all items. Its only caller, newFilePath, already holds the lock.
     */
    private boolean isPathInUse(String path) {
        for (CacheItem item : items.values()) {
            if (path.equals(item.filePath)) {
                return true;
            }
        }
        return false;
    }

    private void fireStatusChanged(String key) {
        // The field is read once into a local, so a concurrent reset cannot null it between the
        // check and the call. getState reports the state at the time of the call.
        final AudioCacheApi.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, getState(key));
        }
    }
}
