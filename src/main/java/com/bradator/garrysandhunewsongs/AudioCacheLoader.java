/*
 * Loader run as an IntentService, so requests are handled one at a time on a worker thread. It
 * parses the named cache file, registers the result with AudioCacheService and reports the outcome
 * as a local broadcast; the suffix of the broadcast's action tells the receiver which case
 * happened.
 */
package com.bradator.garrysandhunewsongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files dir, hands the map to AudioCacheService
 * through putCacheMap and broadcasts LOADED, FILE_NOT_FOUND or ERROR with FILENAME and
 * MERGE_AND_DELETE echoed.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String fileName = intent.getStringExtra("com.bradator.garrysandhunewsongs.extra.FILENAME");
        // ERROR is the default, so a missing or empty FILENAME is reported as ERROR without any
        // file access.
        String result = "ERROR";
        if (fileName != null && fileName.length() > 0) {
            try {
                AudioCacheService.putCacheMap(fileName, AudioCacheMap.read(this, fileName));
                result = "LOADED";
            } catch (FileNotFoundException e) {
                result = "FILE_NOT_FOUND";
            } catch (IOException e) {
                result = "ERROR";
            }
        }

        final Intent broadcast = new Intent("com.bradator.garrysandhunewsongs.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.bradator.garrysandhunewsongs.extra.FILENAME", fileName);
        broadcast.putExtra("com.bradator.garrysandhunewsongs.extra.MERGE_AND_DELETE",
            intent.getBooleanExtra("com.bradator.garrysandhunewsongs.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
