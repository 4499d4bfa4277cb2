/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts carrying the file name, playlist id or status.
 * Every step records a PlaylistStatus both in a field and in private SharedPreferences, so static
 * helpers such as isLoading can query progress from any context. A loaded or expanded playlist is
 * kept in the static currentPlaylist. A later expand builds on it and a save writes it out, so
 * both expect an earlier load or setCurrentPlaylist. Cancel intents are seen in onStartCommand on
 * the main thread and flag the loader and builder that the worker thread is using.
 */
package com.bradator.garrysandhunewsongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio315596_PlaylistManager extends IntentService {

    /**
     * Actions and broadcasts share this prefix, which getActionPrefix exposes; extras use a
     * separate prefix.
     */
    private static final String ACTION_PREFIX = "com.bradator.garrysandhunewsongs.Audio315596.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.bradator.garrysandhunewsongs.PlaylistManager.";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    /* Actions */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    /* Broadcasts */
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    /* Intent Extras */
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    /* Preferences */
    private static final String PREF_NAME = "com.bradator.garrysandhunewsongs.Audio315596.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    /**
     * Static, so the playlist outlives each service instance and is reachable through
     * getCurrentPlaylist and setCurrentPlaylist; within this class it is replaced only after a
     * successful load or expand.
     */
    private static Playlist currentPlaylist;
    /**
     * Mirrors the last value written by setStatus; broadcastError and the not-loaded broadcast
     * read it, so a status must be set before either is sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by a cancel intent and read by the worker thread between steps, hence
     * volatile.
     */
    private volatile boolean cancelled;
    // Builder
    private volatile Playlist.PlaylistBuilder builder;
    // PlaylistLoader
    private volatile Playlist.PlaylistLoader loader;
    /* Used to send local broadcasts */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * The name given to super names the IntentService worker thread.
     */
    public Audio315596_PlaylistManager() {
        super("Audio315596_PlaylistManager");
    }


    /**
     * Creates an intent that loads the given playlist file without checking its age.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio315596_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // A maximum age of 0 turns off the staleness check in loadPlaylistFile; an intent lacking
        // this extra would instead get the one-day default in onHandleIntent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns the parsed playlist, or null when the loader fails or is cancelled, the file is
     * missing or unreadable, or the file is too old. A failed or cancelled loader returns null
     * without changing the status; the other null cases record one here, and onHandleIntent turns
     * any null into a not-loaded or cancelled broadcast.
     */
    private Playlist loadPlaylistFile(String fileName, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the duration of the read does not count
                // toward the file's age.
                long now = System.currentTimeMillis();
                loader.load(this, fileName);
                if (loader.isFailed() || loader.isCancelled()) {
                    return playlist;
                }
                // With maxAgeMillis 86,400,000 (one day), a file last modified 90,000,000 ms ago
                // is stale. A lastModified later than now gives a negative age, which is also
                // stale. A maxAgeMillis of 0 or less skips the check.
                long age = now - loader.lastModified;
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                // The service is told of the playlist here; storing it in currentPlaylist and
                // broadcasting are left to onHandleIntent.
                playlist = loader.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.notifyPlaylistLoaded(playlist);
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the status persisted by setStatus, so any component can check progress without a
     * service instance; with no stored value it returns UNKNOWN. The stored strings come from
     * PlaylistStatus.name(), which valueOf maps back.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty file name fails at once with ERROR_SAVING and an error
     * broadcast. On success the status ends as SAVED and a saved broadcast carries the file name;
     * an IOException gives ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }


        // While the status is SAVING, onDestroy leaves the loader's state alone, so stopping the
        // service does not mark this save cancelled.
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                localBroadcastManager.sendBroadcast(broadcastIntent);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }

        }
    }

    /**
     * commit writes synchronously, so the stored status is in place before the next broadcast is
     * sent and before static getStatus callers read it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREF_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status field as EXTRA_STATUS, which is why callers set the failure status
     * first; the file name and playlist id are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so during an expand both helpers
     * return true.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created once per service instance; every broadcast of this class goes through it, so
        // broadcasts stay within the app process.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Don't alter loader if currently saving
        if (status != PlaylistStatus.SAVING) {
            // Unless a save is under way, an unfinished load or save is marked CANCELLED when the
            // service is torn down; a running or pending builder is cancelled in every case.
            if (loader != null && (loader.isLoading() || loader.isSaving())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (builder != null && (builder.isRunning() || builder.isPending())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService calls this on its worker thread for one intent at a time, in arrival
        // order; a null intent is ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the maximum age defaults to one day: 24 × 60 × 60 × 1000 =
                // 86,400,000 ms. createLoadIntent always sends 0, which disables the check.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // After loading, cancellation is tested first, even when a playlist came back,
                // then success, then the not-loaded case, whose status loadPlaylistFile has set.
                Playlist playlist = loadPlaylistFile(filename, maxAgeMillis);
                // A cancelled loader is reported as CANCELLED_LOADING. A builder left cancelled by
                // an earlier expand also lands here.
                if (cancelled || loader != null && loader.isCancelled() ||
                        builder != null && builder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is replaced before the broadcast is sent, so a
                        // receiver calling getCurrentPlaylist sees the new one.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // The status extra tells receivers why nothing loaded, for example STALE or
                    // NOT_FOUND; when the loader failed without an exception, the status sent is
                    // still LOADING.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding works from the static playlist left by an earlier load, expand or
                // setCurrentPlaylist; with none, it ends as ERROR_EXPANDING.
                Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlistToExpand.playlistId;
                // Each array is named by a resource id taken from the intent; a missing extra
                // yields 0.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty file name turns saving off. A null one leaves the flag as sent, and
                // savePlaylist then rejects the null name with ERROR_SAVING.
                boolean saveAfterExpanding = "".equals(filename) ? false :
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist playlist = null;
                // The cancel flag is checked once, before any work; a cancel arriving during the
                // build is seen through builder.isCancelled below.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.playlistId);
                    return;
                } else {
                    Resources resources = getResources();
                    if (resources != null) {
                        builder = new Playlist.PlaylistBuilder(playlistToExpand.playlistId,
                                playlistToExpand.title);
                        if (builder != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // The builder is seeded with the existing playlist's folder and track
                            // lists before the resource arrays are passed to addTracks.
                            builder.folder = playlistToExpand.folder;
                            builder.files = playlistToExpand.fileList;
                            builder.descriptions = playlistToExpand.descriptionList;
                            builder.titles = playlistToExpand.titleList;
                            builder.trackTypes = playlistToExpand.trackTypeList;
                            playlist = builder.addTracks(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }
                // Catches a cancel issued by onStartCommand or onDestroy while build ran, even
                // when build still returned a playlist.
                if (builder != null && builder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                // EXPANDED is recorded before notifying and broadcasting. When a save follows,
                // savePlaylist moves the status on to SAVING and then to SAVED or ERROR_SAVING.
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // Hands the expanded playlist to the service; currentPlaylist becomes
                    // the expanded one just below.
                    AudioService.notifyPlaylistLoaded(playlist);
                    // Notify listeners of the expanded playlist
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // Save file
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) { // Save current playlist to file
                // savePlaylist writes the static current playlist, so an earlier load, expand or
                // setCurrentPlaylist must have set it.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread when the intent is delivered, before it is queued for
        // onHandleIntent, so a cancel takes effect while an earlier intent is still being handled.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The worker thread reads this flag and the cancelled loader state between steps;
                // stopSelf then asks the service to stop, which leads to onDestroy.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still passed to super and so is queued, and onHandleIntent does
        // nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
