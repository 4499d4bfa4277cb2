/*
 * A mutable record with public fields that is read and copied freely; the copy constructor gives a
 * separate snapshot of all five fields.
 */
package com.bradator.garrysandhunewsongs;

/**
 * The cache record of one track: its key (the track's URI), whether its file is kept, the path of
 * the cached file, its state and an int progress.
 */
public class CacheItem {
    public enum CacheItemState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public String key;
    public boolean keep;
    public String filePath = "";
    public CacheItemState state = CacheItemState.NONE;
    public int progress;

    CacheItem(String key) {
        this.key = key;
    }

    /**
     * Copies every field, so changing the copy never changes the original; the shared strings are
     * immutable.
     */
    CacheItem(CacheItem other) {
        key = other.key;
        keep = other.keep;
        filePath = other.filePath;
        state = other.state;
        progress = other.progress;
    }

    /**
     * A new item that belongs to no track, so callers may read it like any other.
     */
    public static CacheItem empty() {
        return new CacheItem("");
    }
}
