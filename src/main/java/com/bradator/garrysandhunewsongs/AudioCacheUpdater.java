/*
 * Foreground IntentService that marks one finished download in a named cache file. It prefers the
 * live map AudioCacheService holds for that file, then the file on disk, then an empty map. It
 * applies the path, the keep flag and DOWNLOADED, and writes the whole map back. The outcome goes
 * out as a local broadcast that carries the request's extras, so receivers can tell which key it
 * concerns.
 */
package com.bradator.garrysandhunewsongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records a finished download (KEY, PATH) as kept and DOWNLOADED in the cache
 * file AUDIO_CACHE_FILENAME, which is not the one AudioCacheService is using, and saves that file.
 * The map comes from AudioCacheService.getCacheMap, else from the file, else it is a new one.
 * Broadcasts SAVED or ERROR with all the request's extras. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    /**
     * This id differs from AudioCacheSaver's, so each service keeps its own notification.
     */
    private static final int NOTIFICATION_ID = 0x5A7F;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, AudioCacheSaver.buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        // Other actions do nothing, but the service still leaves the foreground below.
        if ("com.bradator.garrysandhunewsongs.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            final String fileName =
                intent.getStringExtra("com.bradator.garrysandhunewsongs.extra.AUDIO_CACHE_FILENAME");
            final String key = intent.getStringExtra("com.bradator.garrysandhunewsongs.extra.KEY");
            final String path = intent.getStringExtra("com.bradator.garrysandhunewsongs.extra.PATH");
            String result = "ERROR";
            // A missing file name or key is reported as ERROR. A null PATH is allowed, and
            // setFilePath stores it as an empty path.
            if (fileName != null && fileName.length() > 0 && key != null && key.length() > 0) {
                try {
                    AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
                    if (map == null) {
                        try {
                            map = AudioCacheMap.read(this, fileName);
                        } catch (FileNotFoundException e) {
                            map = new AudioCacheMap(null);
                        }
                    }
                    // On a live map these setters call its statusListener, if one is set, once for
                    // each value that actually changes.
                    map.setFilePath(key, path);
                    map.setKeep(key, true);
                    map.setState(key, CacheItem.CacheItemState.DOWNLOADED);
                    map.write(this, fileName);
                    result = "SAVED";
                } catch (IOException e) {
                    result = "ERROR";
                }
            }

            final Intent broadcast =
                new Intent("com.bradator.garrysandhunewsongs.AudioCacheUpdater.broadcast." + result);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // putExtras copies every extra of the request, including KEY and PATH, onto the
            // result.
            broadcast.putExtras(intent);
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        }
        stopForeground(true);
    }
}
