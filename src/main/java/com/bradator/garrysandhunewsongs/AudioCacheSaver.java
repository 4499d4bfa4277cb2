/*
 * Foreground IntentService that stores AudioCacheService's in-memory map for a given cache file.
 * onStartCommand enters the foreground with a quiet notification before the base class queues the
 * intent. onHandleIntent then writes the map on the worker thread, broadcasts the outcome locally
 * and leaves the foreground.
 */
package com.bradator.garrysandhunewsongs;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME (getCacheMap) to that file in
 * the app's files dir and broadcasts SAVED or ERROR with FILENAME. Started as a foreground
 * service, so it enters the foreground at once and leaves it when the file is written.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * This id differs from AudioCacheUpdater's, so the two services keep separate notifications.
     */
    private static final int NOTIFICATION_ID = 0x5A7E;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The quiet notification shown while a cache file is written, on AudioCacheService's channel.
     */
    static Notification buildNotification(Context context) {
        // setOnlyAlertOnce keeps repeated posts of this notification from alerting again, and
        // setShowWhen(false) hides the timestamp.
        return new NotificationCompat.Builder(context, "audio_cache")
            .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
            .setCategory(Notification.CATEGORY_SERVICE)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setOnlyAlertOnce(true)
            .setShowWhen(false)
            .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread for every start, before super queues the intent, so the
        // foreground notification goes up before any writing begins.
        startForeground(NOTIFICATION_ID, buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String fileName = intent.getStringExtra("com.bradator.garrysandhunewsongs.extra.FILENAME");
        final AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        String result = "ERROR";
        // A null map, meaning nothing is registered under the name, is reported as ERROR and
        // leaves any existing file untouched.
        if (map != null) {
            try {
                map.write(this, fileName);
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }

        final Intent broadcast = new Intent("com.bradator.garrysandhunewsongs.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.bradator.garrysandhunewsongs.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        // Passing true also removes the notification.
        stopForeground(true);
    }
}
