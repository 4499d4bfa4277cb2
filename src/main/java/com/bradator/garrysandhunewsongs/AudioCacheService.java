/*
 * Keeps a map from source URIs to cached audio files for one named cache file at a time, and hands
 * the real work to other services: FileDownloader fetches files, AudioCacheSaver and
 * AudioCacheLoader write and read cache files, and AudioCacheUpdater records downloads that belong
 * to another cache file. Four inner receivers take those services' local broadcasts, update the
 * active map and the bookkeeping fields, and re-send results as AudioCache broadcast actions. A
 * static registry of maps keyed by cache file name outlives any one service instance and is how
 * maps pass between this service and the others. The service stays in the foreground while
 * activeCount is above zero, and saves the current map once the count drops back to zero. onCreate
 * must run first, because it sets the broadcast manager, the storage context and the receivers
 * that every other path relies on.
 */
package com.bradator.garrysandhunewsongs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.bradator.garrysandhunewsongs.AudioCacheMap.MapListener;
import com.bradator.garrysandhunewsongs.CacheItem.CacheItemState;
import com.bradator.garrysandhunewsongs.FileDeleteTask.DeleteListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {
    // Preference names
    private final static String PREFERENCE_NAME = "AudioCacheService";

    /**
     * Prefix for boolean preference keys that mark a cache file which must not be loaded and
     * merged again; markNotFound writes the key and loadAndMerge reads it before starting the
     * loader.
     */
    private static final String PREF_PREFIX_NOTFOUND = "notfound_";

    /**
     * Registry of maps by cache file name, created lazily by putCacheMap as a ConcurrentHashMap;
     * it stays null until the first put, and getCacheMap returns null while it is. Being static,
     * its entries stay reachable across service instances in the same process.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    // The cache file in use, for getCurrentCacheMap
    private static volatile String currentCacheFile;
    /**
     * Name of the cache file behind cacheMap, empty until switchTo sets it. The receivers compare
     * the AUDIO_CACHE_FILENAME extra against it to decide whether a broadcast belongs to the
     * active map.
     */
    private String currentFileName = "";
    /**
     * A cache file to load once the running save ends; the saver receiver loads it and clears it,
     * and loadFile and the loader receiver clear it when that file's load starts or finishes.
     */
    private String pendingFileName = "";
    /**
     * Set in onCreate; every receiver registers on it and every outgoing broadcast goes through
     * it, so all these messages stay inside the app process.
     */
    LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    /**
     * Built once by notificationBuilder() and reused for the foreground notification and for each
     * progress update, so the settings made at creation carry into every notification.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Stamped when the saver reports SAVED for the file being saved; hasChanges compares it with
     * lastChangeMillis.
     */
    private long lastSaveMillis;
    /**
     * Stamped on each status change and after each load or merge, so a later saveIfChanged sees
     * unsaved work.
     */
    private long lastChangeMillis;
    /**
     * URIs whose download this service started or saw start; set back to null whenever it becomes
     * empty, which is why every reader checks it for null first.
     */
    private Set<String> pendingUrls;
    /**
     * Downloads started and not yet ended. download raises it, and each end event for a counted
     * URI lowers it; it is clamped at zero, and reaching zero saves the map and leaves the
     * foreground.
     */
    private int activeCount;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Cache file the saver is writing, empty when idle; startSaving will not start a second save
     * of the same name, and the saver receiver ignores results for any other name.
     */
    private String savingFileName;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Cache file the loader is reading, empty when idle; loadFile will not start a second load of
     * the same name, and cancel and error results count only for this name.
     */
    private String loadingFileName;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * A null map removes the entry, and a null or empty file name leaves the registry unchanged;
     * the registry is created on the first call that has a name.
     */
    public static void putCacheMap(@Nullable String fileName, @Nullable AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(fileName, map);
                } else {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    @Nullable
    public static AudioCacheMap getCacheMap(@Nullable String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps != null) {
                return cacheMaps.get(fileName);
            }
        }
        return null;
    }

    /**
     * The map of the cache file in use, null before a file is set. AudioService plays a track
     * cached there from its file.
     */
    @Nullable
    static AudioCacheMap getCurrentCacheMap() {
        return getCacheMap(currentCacheFile);
    }

    /**
     * Writes true under PREF_PREFIX_NOTFOUND plus the file name; apply() commits the write in the
     * background, and a null or empty name writes nothing.
     */
    private static void markNotFound(@NonNull Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            final SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_NAME,
                MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean(PREF_PREFIX_NOTFOUND + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Given to each map this service builds; it turns a map's delete result into a DELETED
     * broadcast on success, or an ERROR broadcast carrying the formatted unable_to_delete_file
     * message on failure.
     */
    private MapListener mapListener = new MapListener() {

        @Override
        public final void onFileDeleted(String fromPath, String toPath, boolean status) {
            if (status) {
                broadcastDeleted(fromPath, toPath);
            } else {
                broadcastErrorMessage(fromPath, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    /**
     * Map for currentFileName, replaced by switchTo and by a merge load and set to null in
     * onDestroy, which is why the API methods check it for null. onCreate replaces this initial
     * map when it is null or AudioCacheMap.EMPTY.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    /**
     * Attached to the active map. Each state change stamps lastChangeMillis so the next
     * saveIfChanged writes the map, sends a STATUS_CHANGE broadcast with the state's enum name and
     * the file, and forwards the change to listener when one is set.
     */
    private StatusListener statusListener = new StatusListener() {

        @Override
        public final void onStatusChanged(String fileName, CacheItemState state) {
            lastChangeMillis = System.currentTimeMillis();

            final Intent intent = new Intent();
            intent.setAction("com.bradator.garrysandhunewsongs.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.bradator.garrysandhunewsongs.extra.STATUS", state.name());
            intent.putExtra("com.bradator.garrysandhunewsongs.extra.FILE", fileName);
            broadcastManager.sendBroadcast(intent);

            if (listener != null) {
                listener.onStatusChanged(fileName, state);
            }
        }
    };
    /**
     * Outside status listener; statusListener forwards to it only when it is non-null.
     */
    private AudioCacheApi.StatusListener listener;

    /**
     * Handles FileDownloader broadcasts. A broadcast affects the active map only when its
     * AUDIO_CACHE_FILENAME matches currentFileName or the active map already tracks its URI; the
     * other checks in each branch guard against missing or empty extras.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String audioFileName =
                intent.getStringExtra("com.bradator.garrysandhunewsongs.extra.AUDIO_CACHE_FILENAME");
            // True when the broadcast belongs to the cache file currently in use
            final boolean isVisible = (audioFileName != null && audioFileName.equals(currentFileName));

            // This branch does not return, but its action string cannot match any later branch, so
            // nothing else runs. Adding the URI to pendingUrls is what lets later end events lower
            // activeCount.
            if ("com.bradator.garrysandhunewsongs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.bradator.garrysandhunewsongs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isVisible || cacheMap.isTracked(fromUri)) {
                        final String toPath = intent.getStringExtra("com.bradator.garrysandhunewsongs.extra.TO_PATH");
                        cacheMap.setState(fromUri, CacheItemState.DOWNLOADING);
                        trackPending(fromUri);
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }

            // Marks the item kept and downloaded, fires the autoplay intent if one was requested,
            // then settles the count for counted URIs; downloads tagged with another cache file
            // are also passed to AudioCacheUpdater.
            if ("com.bradator.garrysandhunewsongs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.bradator.garrysandhunewsongs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isVisible || cacheMap.isTracked(fromUri)) {
                        final String toPath = intent.getStringExtra("com.bradator.garrysandhunewsongs.extra.TO_PATH");
                        cacheMap.setKeep(fromUri, true);
                        cacheMap.setState(fromUri, CacheItemState.DOWNLOADED);

                        // A CanceledException is swallowed, so an autoplay target that has been
                        // cancelled does not stop the rest of this handling.
                        if (intent.getBooleanExtra("com.bradator.garrysandhunewsongs.extra.AUTOPLAY", false)) {
                            final PendingIntent pendingIntent =
                                intent.getParcelableExtra("com.bradator.garrysandhunewsongs.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Must be worked out before the URI leaves pendingUrls, because isPending
                        // would return false afterward and the count would not be lowered.
                        boolean forceDecrement = (isVisible || isPending(fromUri)) ? true : false;
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        broadcastDownloaded(fromUri, toPath);

                        // Lowered only for downloads this service counted. When it reaches zero,
                        // the map is saved if it changed and stopForeground(true) removes the
                        // download notification.
                        if (forceDecrement) {
                            activeCount--;
                            if (activeCount <= 0) {
                                activeCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // Runs even when the URI is tracked by the active map, as long as the file tag
                    // names another cache file, and needs a non-empty file tag, URI and path. The
                    // updater gets the original extras plus file name, key and path; its outcome
                    // comes back through AudioCacheUpdaterReceiver.
                    if (!isVisible) {
                        // Let the updater record the download in the cache file it belongs to
                        final String toPath = intent.getStringExtra("com.bradator.garrysandhunewsongs.extra.TO_PATH");
                        if (audioFileName != null && audioFileName.length() > 0) {
                            if (fromUri != null && fromUri.length() > 0) {
                                if (toPath != null && toPath.length() > 0) {
                                    final Intent serviceIntent = new Intent(
                                        "com.bradator.garrysandhunewsongs.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                        getApplicationContext(), AudioCacheUpdater.class);
                                    if (intent != null) {
                                        serviceIntent.putExtras(intent.getExtras());
                                    }
                                    serviceIntent.putExtra("com.bradator.garrysandhunewsongs.extra.AUDIO_CACHE_FILENAME", audioFileName);
                                    serviceIntent.putExtra("com.bradator.garrysandhunewsongs.extra.KEY", fromUri);
                                    serviceIntent.putExtra("com.bradator.garrysandhunewsongs.extra.PATH", toPath);
                                    ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                                }
                            }
                        }
                    }
                }
                // The return keeps the later action checks from running for this broadcast.
                return;
            }

            // Shows download progress in the shared notification. The text is the last part of
            // TO_PATH: "/music/a.mp3" gives "a.mp3", "C:\x\b.mp3" gives "b.mp3", and a path with
            // no separator is shown whole.
            if ("com.bradator.garrysandhunewsongs.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("com.bradator.garrysandhunewsongs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isVisible || cacheMap.isTracked(fromUri)) {
                        final long progress =
                            intent.getLongExtra("com.bradator.garrysandhunewsongs.extra.PROGRESS_BYTES", 0);
                        final long total = intent.getLongExtra("com.bradator.garrysandhunewsongs.extra.TOTAL_BYTES", 0);
                        final String toPath = intent.getStringExtra("com.bradator.garrysandhunewsongs.extra.TO_PATH");
                        String fileNamePart = "";
                        if (toPath != null) {
                            // A backslash is looked for only when the path has no forward slash at
                            // all.
                            int index = toPath.lastIndexOf('/');
                            if (index < 0) {
                                index = toPath.lastIndexOf('\\');
                            }
                            fileNamePart = toPath;
                            if (index >= 0) {
                                fileNamePart = fileNamePart.substring(index + 1);
                            }
                        }

                        final Notification notification = notificationBuilder()
                            .setContentText(fileNamePart)
                            .setProgress((int) total, (int) progress, false)
                            .build();
                        // Uses the same id that download passes to startForeground, so this
                        // replaces the foreground notification instead of adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
                return;
            }

            // Sets the item to CANCELLED; only a counted download leaves pendingUrls and lowers
            // activeCount, with the same save and stopForeground at zero as the other end events.
            if ("com.bradator.garrysandhunewsongs.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.bradator.garrysandhunewsongs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isVisible || cacheMap.isTracked(fromUri)) {
                        cacheMap.setState(fromUri, CacheItemState.CANCELLED);
                        if (isVisible || isPending(fromUri)) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(fromUri);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            activeCount--;
                            if (activeCount <= 0) {
                                activeCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
                return;
            }

            // Sets the item to ERROR and sends the downloader's message when it is non-empty,
            // otherwise a generic error whose FILE extra is empty; a counted download then lowers
            // activeCount like the other end events.
            if ("com.bradator.garrysandhunewsongs.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.bradator.garrysandhunewsongs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isVisible || cacheMap.isTracked(fromUri)) {
                        cacheMap.setState(fromUri, CacheItemState.ERROR);

                        final String error = intent.getStringExtra("com.bradator.garrysandhunewsongs.extra.ERROR_MESSAGE");
                        if (error != null && error.length() > 0) {
                            broadcastErrorMessage(fromUri, error);
                        } else {
                            broadcastError();
                        }

                        if (isVisible || isPending(fromUri)) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(fromUri);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            activeCount--;
                            if (activeCount <= 0) {
                                activeCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles results for the save in flight only. Each outcome clears savingFileName, so a new
     * save of the same file can start, then starts any pending load. Only SAVED stamps
     * lastSaveMillis, so after a cancel or error hasChanges stays true and a later saveIfChanged
     * tries again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.bradator.garrysandhunewsongs.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String file = intent.getStringExtra("com.bradator.garrysandhunewsongs.extra.FILENAME");
                if (file != null && file.equals(savingFileName)) {
                    lastSaveMillis = System.currentTimeMillis();
                    broadcastSaved(file);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.bradator.garrysandhunewsongs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String file = intent.getStringExtra("com.bradator.garrysandhunewsongs.extra.FILENAME");
                if (file != null && file.equals(savingFileName)) {
                    broadcastCancelled(file);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.bradator.garrysandhunewsongs.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String file = intent.getStringExtra("com.bradator.garrysandhunewsongs.extra.FILENAME");
                if (file != null && file.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. A merge load, started by loadAndMerge, folds a file into
     * the active map and then deletes it; a normal load makes the loaded map active if its file is
     * still current.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.bradator.garrysandhunewsongs.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String file = intent.getStringExtra("com.bradator.garrysandhunewsongs.extra.FILENAME");
                if (file != null && file.length() > 0) {
                    // Set only by loadAndMerge; loadFile starts normal loads without it.
                    final boolean mergeAndDelete =
                        intent.getBooleanExtra("com.bradator.garrysandhunewsongs.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean broadcast = false;
                        if (file != null && file.length() > 0) {
                            if (!file.equals(currentFileName)) { // Cannot merge with current data set
                                // The merge uses the map registered under the loaded file's name;
                                // when none is registered, nothing is merged, deleted or
                                // broadcast.
                                AudioCacheMap map = getCacheMap(file);
                                if (map != null) {
                                    // Set the appropriate handlers in the map
                                    if (map != null) {
                                        // The loaded map gets this service's listeners so its
                                        // later changes stamp lastChangeMillis and reach the
                                        // broadcasts.
                                        map.mapListener = mapListener;
                                        map.statusListener = statusListener;

                                        // Merge the current map into the loaded one
                                        if (map != cacheMap && cacheMap != null) {
                                            map.merge(cacheMap);
                                        }

                                        // The map now holding both sets of entries becomes active
                                        // and is registered under currentFileName, replacing the
                                        // old entry there; with an empty current name putCacheMap
                                        // leaves the registry unchanged.
                                        cacheMap = map;
                                        putCacheMap(currentFileName, cacheMap);
                                    }

                                    // Delete the file
                                    final File loadFile = getFileStreamPath(file);
                                    final String loadPath = loadFile.getAbsolutePath();
                                    if (loadFile.exists()) {
                                        new FileDeleteTask(new DeleteListener() {
                                            @Override
                                            public final void onDeleted(boolean status) {
                                                // Ignored
                                            }
                                        }).execute(new String[]{loadPath});
                                    }

                                    // Remember that the file must not be merged again
                                    markNotFound(AudioCacheService.this, file);

                                    // Drops the loaded file's own registry entry, so only
                                    // currentFileName refers to the merged map.
                                    if (file != null && file.length() > 0) {
                                        if (cacheMaps != null) {
                                            cacheMaps.remove(file);
                                        }
                                    }

                                    broadcast = true;
                                }
                            }
                        }

                        // The stamp makes the next saveIfChanged write the merged entries to the
                        // current file.
                        if (broadcast) {
                            lastChangeMillis = System.currentTimeMillis();
                            broadcastLoaded(file);
                        }
                    } else {
                        // A normal load is applied only if its file is still current; a load that
                        // finished after a switch to another file is ignored, but no longer running.
                        if (file.equals(currentFileName)) {
                            // With merge on, if the registry now holds a map for the file that
                            // differs from the active one, the active map's entries are merged
                            // into it before it takes over; if it is the same map, its listeners
                            // are only set again.
                            switchTo(file, true);
                            if (file.equals(pendingFileName)) {
                                pendingFileName = "";
                            }
                            lastChangeMillis = System.currentTimeMillis();
                            broadcastLoaded(file);
                            loadingFileName = "";
                        } else if (file.equals(loadingFileName)) {
                            loadingFileName = "";
                        }
                    }
                }
            } else if ("com.bradator.garrysandhunewsongs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String file = intent.getStringExtra("com.bradator.garrysandhunewsongs.extra.FILENAME");
                if (file != null && file.equals(loadingFileName)) {
                    broadcastCancelled(file);
                    loadingFileName = "";
                }
            } else if ("com.bradator.garrysandhunewsongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String file = intent.getStringExtra("com.bradator.garrysandhunewsongs.extra.FILENAME");
                final boolean mergeAndDelete =
                    intent.getBooleanExtra("com.bradator.garrysandhunewsongs.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, file);
                } else {
                    if (file != null && file.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if ("com.bradator.garrysandhunewsongs.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String file = intent.getStringExtra("com.bradator.garrysandhunewsongs.extra.FILENAME");
                if (!intent.getBooleanExtra("com.bradator.garrysandhunewsongs.extra.MERGE_AND_DELETE", false)) {
                    if (file != null && file.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads that were handed over because they belonged
     * to another cache file. Only URIs in pendingUrls leave the set and lower activeCount; SAVED
     * sends the DOWNLOADED broadcast and any autoplay intent either way.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.bradator.garrysandhunewsongs.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.bradator.garrysandhunewsongs.extra.KEY");
                if (key != null && key.length() > 0) {
                    final String path = intent.getStringExtra("com.bradator.garrysandhunewsongs.extra.PATH");

                    if (intent.getBooleanExtra("com.bradator.garrysandhunewsongs.extra.AUTOPLAY", false)) {
                        final PendingIntent pendingIntent =
                            intent.getParcelableExtra("com.bradator.garrysandhunewsongs.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        broadcastDownloaded(key, path);
                        activeCount--;
                        if (activeCount <= 0) {
                            activeCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.bradator.garrysandhunewsongs.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.bradator.garrysandhunewsongs.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeCount--;
                        if (activeCount <= 0) {
                            activeCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.bradator.garrysandhunewsongs.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.bradator.garrysandhunewsongs.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeCount--;
                        if (activeCount <= 0) {
                            activeCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder wrapping this service instance.
        return new AudioServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when a client binds again after every
        // client has unbound.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must come first: the receivers, the broadcast helpers and statusListener all use
        // broadcastManager, and CachePrefs needs its context before isStorageAvailable is called
        // in download or deleteItem.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        CachePrefs.setContext(this);
        notificationManager =
            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // On Android O and later the "audio_cache" channel must exist before notificationBuilder
        // posts on it; it is low importance, hidden on the lock screen, and has no badge, lights
        // or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel mChannel = new NotificationChannel(
                "audio_cache", getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);
        }

        // Replaces the map from the field initializer when it is missing or the shared empty map,
        // then attaches statusListener so changes are stamped and broadcast.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        cacheMap.statusListener = statusListener;

        // Each receiver is created and registered only when its field is null, so a repeat call
        // adds no second registration; the saver and loader name trackers are reset as their
        // receivers register.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter =
                new IntentFilter("com.bradator.garrysandhunewsongs.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.bradator.garrysandhunewsongs.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.bradator.garrysandhunewsongs.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.bradator.garrysandhunewsongs.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.bradator.garrysandhunewsongs.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter =
                new IntentFilter("com.bradator.garrysandhunewsongs.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.bradator.garrysandhunewsongs.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.bradator.garrysandhunewsongs.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter =
                new IntentFilter("com.bradator.garrysandhunewsongs.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.bradator.garrysandhunewsongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.bradator.garrysandhunewsongs.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.bradator.garrysandhunewsongs.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter intentFilter =
                new IntentFilter("com.bradator.garrysandhunewsongs.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.bradator.garrysandhunewsongs.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.bradator.garrysandhunewsongs.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Each receiver is unregistered and its field cleared before the final save, so late
        // results cannot reach a service that is going away.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // startSaving registers the map under the current file name before it starts the saver, so
        // the map stays reachable through the registry after cacheMap is cleared below.
        saveIfChanged();

        // The map stays in the static registry, so its listeners are cleared so that it no longer
        // calls into this destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.mapListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent action. Save and load fall back to currentFileName when no name is
     * given, and a download passes its extras on to download(). START_NOT_STICKY tells the system
     * not to restart the service with a null intent after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();

        // START and SET_ITEM only make sure the service is running and created.
        if (action.equals("com.bradator.garrysandhunewsongs.AudioCache.action.START")) {
            // Nothing to do here
        } else if (action.equals("com.bradator.garrysandhunewsongs.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.bradator.garrysandhunewsongs.extra.FILENAME");
            // When both the extra and currentFileName are empty, the name stays null or empty and
            // saveCache starts nothing.
            if (fileName == null || fileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
            }
            final boolean onlyIfChanged =
                intent.getBooleanExtra("com.bradator.garrysandhunewsongs.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save starts only if a change was stamped after the
            // last successful save.
            if (!onlyIfChanged || hasChanges()) {
                saveCache(fileName);
            }
        } else if (action.equals("com.bradator.garrysandhunewsongs.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.bradator.garrysandhunewsongs.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
            }
            loadFile(fileName);
        } else if (action.equals("com.bradator.garrysandhunewsongs.AudioCache.action.SET_ITEM")) {
            // Nothing to do here
        } else if (action.equals("com.bradator.garrysandhunewsongs.AudioCache.action.DOWNLOAD")) {
            final String uri = intent.getStringExtra("com.bradator.garrysandhunewsongs.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.bradator.garrysandhunewsongs.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.bradator.garrysandhunewsongs.extra.AUTOPLAY", false);
            final PendingIntent pendingIntent =
                intent.getParcelableExtra("com.bradator.garrysandhunewsongs.extra.AUTOPLAY_INTENT");
            download(uri, overwrite, autoplay, pendingIntent);
        } else if (action.equals("com.bradator.garrysandhunewsongs.AudioCache.action.DELETE")) {
            final String key = intent.getStringExtra("com.bradator.garrysandhunewsongs.extra.FROM_URI");
            deleteItem(key);
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * The same name as the current file does nothing. When no file was set yet, it switches with
     * merge, so entries added before any file keep their data. Otherwise the active map is
     * registered and saved under the old name before switching without merge. A null cacheMap
     * skips the save and goes straight to the switch.
     */
    @Override
    public final void setCurrentFile(String fileName) {
        if (fileName.length() > 0) {
            if (cacheMap != null) {
                if (fileName.equals(currentFileName)) {
                    return;
                }
                if (currentFileName == null || currentFileName.length() <= 0) {
                    switchTo(fileName, true);
                    return;
                }
                putCacheMap(currentFileName, cacheMap);
                saveCache(currentFileName);
            }

            switchTo(fileName, false);
        }
    }

    @Override
    public void loadAndMerge(String fromFileName) {
        if (fromFileName.length() > 0) {

            boolean notFound = false;

            if (fromFileName != null) {
                if (fromFileName.length() > 0) {
                    final SharedPreferences preferences =
                        getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
                    if (preferences != null) {
                        notFound =
                            preferences.getBoolean(PREF_PREFIX_NOTFOUND + fromFileName, false);
                    }
                }
            }

            if (!notFound) { // Don't load if already marked as not found
                if (!fromFileName.equals(currentFileName)) { // Cannot merge with current data set
                    final Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("com.bradator.garrysandhunewsongs.extra.FILENAME", fromFileName);
                    intent.putExtra("com.bradator.garrysandhunewsongs.extra.MERGE_AND_DELETE", true);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Each setter forwards to the active map and does nothing after onDestroy has cleared it.
     */
    @Override
    public final void setProgress(String fileName, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(fileName, progress);
        }
    }

    @Override
    public final void setState(String fileName, CacheItemState state) {
        if (cacheMap != null) {
            cacheMap.setState(fileName, state);
        }
    }

    @Override
    public final void setKeep(String fromUri, boolean keep) {
        if (cacheMap != null) {
            cacheMap.setKeep(fromUri, keep);
        }
    }

    /**
     * Returns true when the URI is already pending, is already on disk, or a new download started;
     * it returns false when there is no map, the URI is null or empty, or storage is unavailable.
     * The downloader is always told OVERWRITE false: the overwrite argument only decides whether
     * an existing cached file is reused.
     */
    @Override
    public boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent pendingIntent) {
        boolean downloadStarted = false;

        // A URI already in pendingUrls starts no second download and does not raise activeCount
        // again.
        if (isPending(fromUri)) {
            return true;
        }

        if (cacheMap != null) {
            if (fromUri != null && fromUri.length() > 0) {
                // With overwrite off, an entry whose file is still on disk is reported as already
                // cached and no download starts; an autoplay request plays it at once.
                if (!overwrite && cacheMap.isCached(fromUri)) {
                    final String toPath = cacheMap.getFilePath(fromUri);
                    final File toFile = new File(toPath);
                    if (toFile.exists()) {
                        cacheMap.setState(fromUri, CacheItemState.READY);
                        broadcastAlreadyInCache(fromUri, toPath);
                        if (autoplay && pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                        return true;
                    }
                }
                // The item is set to QUEUED and given a fresh path from newFilePath before the
                // downloader starts, so the DOWNLOADING and DOWNLOADED broadcasts refer to that
                // path.
                if (CachePrefs.isStorageAvailable()) {
                    cacheMap.setState(fromUri, CacheItemState.QUEUED);
                    final File storageDir = new File(cacheMap.getStorageDir());
                    storageDir.mkdirs();

                    final String newPath = cacheMap.newFilePath(fromUri);
                    cacheMap.setFilePath(fromUri, newPath);

                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.bradator.garrysandhunewsongs.extra.FROM_URI", fromUri);
                    intent.putExtra("com.bradator.garrysandhunewsongs.extra.TO_PATH",
                        cacheMap.getFilePath(fromUri));
                    intent.putExtra("com.bradator.garrysandhunewsongs.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.bradator.garrysandhunewsongs.extra.AUTOPLAY", autoplay);
                    // Tagging the request with the current file lets FileDownloaderReceiver pass
                    // the result to AudioCacheUpdater if the active file changes before the
                    // download ends.
                    intent.putExtra("com.bradator.garrysandhunewsongs.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    intent.putExtra("com.bradator.garrysandhunewsongs.extra.TIMESTAMP", System.currentTimeMillis());
                    if (pendingIntent != null) {
                        intent.putExtra("com.bradator.garrysandhunewsongs.extra.AUTOPLAY_INTENT", pendingIntent);
                    }
                    // Asks the downloader to refuse an HTML response, while the Accept header asks
                    // for audio.
                    ArrayList<String> unacceptable = new ArrayList<String>();
                    unacceptable.add("text/html");
                    intent.putExtra("com.bradator.garrysandhunewsongs.extra.OVERWRITE", false);
                    intent.putStringArrayListExtra("com.bradator.garrysandhunewsongs.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                    // The count goes up and the service enters the foreground only for a download
                    // that is started, so the returns above leave no notification.
                    final Notification notification = notificationBuilder().setContentText("").build();
                    activeCount++;
                    startForeground(R.id.audio_download_notification, notification);
                    startService(intent);
                    downloadStarted = true;

                    // Adding the URI here and again on DOWNLOADING has no extra effect, since
                    // pendingUrls is a set.
                    trackPending(fromUri);
                }
            }
        }

        return downloadStarted;
    }

    @Override
    public boolean queueDownload(String fromUri) {
        return download(fromUri, false, false, null);
    }

    @Override
    public void cancelDownload(String fromUri) {
        if (cacheMap != null) {
            if (fromUri != null && fromUri.length() > 0) {
                CacheItemState state = cacheMap.getState(fromUri);
                if (state == CacheItemState.QUEUED || state == CacheItemState.DOWNLOADING) {
                    Intent intent = new Intent("com.bradator.garrysandhunewsongs.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                    intent.putExtra("com.bradator.garrysandhunewsongs.extra.FROM_URI", fromUri);
                    intent.putExtra("com.bradator.garrysandhunewsongs.extra.TIMESTAMP", System.currentTimeMillis());
                    intent.putExtra("com.bradator.garrysandhunewsongs.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    startService(intent);
                }
            }
        }
    }

    @Override
    public boolean deleteItem(final String fromUri) {
        boolean deleteStarted = false;
        if (cacheMap != null) {
            if (fromUri != null && fromUri.length() > 0) {
                if (CachePrefs.isStorageAvailable()) {
                    if (cacheMap.isCached(fromUri)) {
                        final String filePath = cacheMap.getFilePath(fromUri);
                        if (filePath != null && filePath.length() > 0) {
                            final File file = new File(filePath);
                            if (file.exists()) {
                                new FileDeleteTask(new DeleteListener() {
                                    @Override
                                    public final void onDeleted(boolean status) {
                                        if (status) {
                                            cacheMap.setKeep(fromUri, false);
                                            cacheMap.setState(fromUri, CacheItemState.READY);
                                            broadcastDeleted(fromUri, filePath);
                                        } else {
                                            broadcastErrorMessage(fromUri,
                                                getString(R.string.unable_to_delete_file, filePath));
                                        }
                                    }
                                }).execute(new String[]{filePath});
                            } else {
                                cacheMap.setKeep(fromUri, false);
                                cacheMap.setState(fromUri, CacheItemState.READY);
                            }
                        }
                        deleteStarted = true;
                    }
                }
            }
        }

        return deleteStarted;
    }

    /**
     * Returns CacheItem.empty() after onDestroy rather than null.
     */
    public final CacheItem getItem(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getItem(fromUri);
        } else {
            return CacheItem.empty();
        }
    }


    @Override
    public final boolean isTracked(String fromUri) {
        return cacheMap != null ? cacheMap.isTracked(fromUri) : false;
    }

    @Override
    public final boolean isCached(String fromUri) {
        return cacheMap != null ? cacheMap.isCached(fromUri) : false;
    }

    @Override
    public final String getFilePath(String fromUri) {
        return cacheMap != null ? cacheMap.getFilePath(fromUri) : "";
    }

    /**
     * Saves the active map under currentFileName only when a change was stamped after the last
     * save; startSaving ignores an empty name.
     */
    private void saveIfChanged() {
        if (hasChanges()) {
            final long now = System.currentTimeMillis();
            startSaving(currentFileName, cacheMap);
        }
    }

    /**
     * Ignores a null or empty name and a file already being loaded. loadingFileName is set before
     * the loader starts, so a second call for the same file is skipped; the result comes back
     * through AudioCacheLoaderReceiver.
     */
    final void loadFile(String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
            final Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.bradator.garrysandhunewsongs.extra.FILENAME", fileName);

            loadingFileName = fileName;

            startService(intent);

            // A file that is being loaded is no longer pending
            if (fileName.equals(pendingFileName)) {
                pendingFileName = "";
            }
        }
    }

    /**
     * Saves the active map under the given name, which may differ from currentFileName, as in
     * setCurrentFile.
     */
    private void saveCache(String fileName) {
        startSaving(fileName, cacheMap);
    }

    /**
     * Registers the map under the name before starting the saver, so the map can be found by that
     * name through getCacheMap. A second request for the name already being saved is dropped.
     */
    private void startSaving(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0) {
            if (map != null) {
                if (!fileName.equals(savingFileName)) {
                    Intent intent = new Intent(this, AudioCacheSaver.class);
                    putCacheMap(fileName, map);
                    intent.putExtra("com.bradator.garrysandhunewsongs.extra.FILENAME", fileName);
                    savingFileName = fileName;

                    ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }

    /**
     * When no map is registered for the file, a fresh map is created, registered and loaded, and
     * the previous active map is no longer used; setCurrentFile saves it first. When one is
     * registered, it gets this service's listeners and, with merge on, the entries of the active
     * map. Both name fields are set last.
     */
    private void switchTo(String fileName, boolean merge) {
        AudioCacheMap map = getCacheMap(fileName);
        if (map == null) {
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = statusListener;
            putCacheMap(fileName, cacheMap);
            loadFile(fileName);
        } else {
            // Set the appropriate handlers in the map
            map.mapListener = mapListener;
            map.statusListener = statusListener;

            // Merge the current map into the stored one
            if (merge && cacheMap != null) {
                if (map != cacheMap) {
                    map.merge(cacheMap);
                }
            }

            cacheMap = map;
        }
        currentFileName = fileName;
        currentCacheFile = fileName;
    }

    /**
     * Each broadcast helper sends its intent with the default category to match the receivers'
     * filters, which all add it.
     */
    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.bradator.garrysandhunewsongs.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bradator.garrysandhunewsongs.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.bradator.garrysandhunewsongs.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bradator.garrysandhunewsongs.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Shares the ERROR action with broadcastErrorMessage; this variant sends an empty FILE extra
     * and no ERROR_MESSAGE extra.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.bradator.garrysandhunewsongs.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bradator.garrysandhunewsongs.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String fileName, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.bradator.garrysandhunewsongs.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bradator.garrysandhunewsongs.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.bradator.garrysandhunewsongs.extra.FILE", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.bradator.garrysandhunewsongs.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bradator.garrysandhunewsongs.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.bradator.garrysandhunewsongs.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bradator.garrysandhunewsongs.extra.FROM_URI", fromUri);
        intent.putExtra("com.bradator.garrysandhunewsongs.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.bradator.garrysandhunewsongs.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bradator.garrysandhunewsongs.extra.FROM_URI", fromUri);
        intent.putExtra("com.bradator.garrysandhunewsongs.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.bradator.garrysandhunewsongs.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bradator.garrysandhunewsongs.extra.FROM_URI", fromUri);
        intent.putExtra("com.bradator.garrysandhunewsongs.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.bradator.garrysandhunewsongs.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bradator.garrysandhunewsongs.extra.FROM_URI", fromUri);
        intent.putExtra("com.bradator.garrysandhunewsongs.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The builder is created once and then reused, so content text and progress stay set until
     * they are overwritten; download clears the text with an empty string before going to the
     * foreground.
     */
    private NotificationCompat.Builder notificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder =
                new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * True only when the latest change comes after the latest save: a change at 2000 ms and a save
     * at 1500 ms means there are changes, while a save at 2500 ms means there are none.
     */
    private boolean hasChanges() {
        return lastChangeMillis > lastSaveMillis;
    }

    /**
     * False for a null URI and whenever no download is pending.
     */
    final boolean isPending(String fromUri) {
        boolean result = false;
        if (pendingUrls != null) {
            if (fromUri != null) {
                result = pendingUrls.contains(fromUri);
            }
        }
        return result;
    }

    /**
     * Creates the set on first use, since the end-event handlers set it back to null once it
     * empties.
     */
    private void trackPending(String fromUri) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<String>();
        }
        pendingUrls.add(fromUri);
    }
}
