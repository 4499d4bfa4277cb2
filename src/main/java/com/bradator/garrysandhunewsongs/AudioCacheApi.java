/*
 * Contract that clients reach through the cache service's binder. Clients choose the current cache
 * file and merge another file into it, update per-key progress, state and keep flags, start,
 * queue, cancel or delete downloads, and ask whether a key is tracked or cached and where its file
 * lives. StatusListener receives a key together with its new state.
 */
package com.bradator.garrysandhunewsongs;

import android.app.PendingIntent;

/**
 * What clients of AudioCacheService call through its binder.
 */
public interface AudioCacheApi {
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheItemState state);
    }

    void setCurrentFile(String fileName);

    void loadAndMerge(String fromFileName);

    void setProgress(String key, int progress);

    void setState(String key, CacheItem.CacheItemState state);

    void setKeep(String key, boolean keep);

    boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent pendingIntent);

    boolean queueDownload(String fromUri);

    void cancelDownload(String fromUri);

    boolean deleteItem(String fromUri);

    boolean isTracked(String key);

    boolean isCached(String key);

    String getFilePath(String key);
}
