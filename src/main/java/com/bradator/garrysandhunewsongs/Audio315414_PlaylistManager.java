package com.bradator.garrysandhunewsongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Central class for loading, expanding and saving playlists.
 */
public class Audio315414_PlaylistManager extends IntentService {
    // Currently loaded/expanded playlist (accessible from within application)
    private static Playlist currentPlaylist = null;

    // Members for playlist loading and expansion
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Once set by a cancel intent, this flag is never reset for this service instance.
     */
    private volatile boolean cancelled;

    // Intent action for loading a playlist
    private static final String ACTION_LOAD = "com.bradator.garrysandhunewsongs.Audio315414.PlaylistManager.action.LOAD";

    // Intent action for expanding a playlist
    private static final String ACTION_EXPAND = "com.bradator.garrysandhunewsongs.Audio315414.PlaylistManager.action.EXPAND";

    // Intent action for saving a playlist
    private static final String ACTION_SAVE = "com.bradator.garrysandhunewsongs.Audio315414.PlaylistManager.action.SAVE";

    // Intent action for cancelling a running action for loading, expanding or saving a playlist
    private static final String ACTION_CANCEL = "com.bradator.garrysandhunewsongs.Audio315414.PlaylistManager.action.CANCEL";

    // Extras that may be added to load intent
    public static final String EXTRA_FILENAME = "com.bradator.garrysandhunewsongs.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.bradator.garrysandhunewsongs.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.bradator.garrysandhunewsongs.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.bradator.garrysandhunewsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.bradator.garrysandhunewsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * When absent from a load intent, the maximum age defaults to one day. A value of 0 disables
     * the age check.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.bradator.garrysandhunewsongs.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.bradator.garrysandhunewsongs.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.bradator.garrysandhunewsongs.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.bradator.garrysandhunewsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Preferences name for playlist loader
    public static final String PREFS_NAME = "com.bradator.garrysandhunewsongs.Audio315414.PlaylistManager";
    /**
     * The status is stored by enum name and read back with valueOf. Renaming a constant makes
     * stored older values throw on read.
     */
    public static final String PREFS_STATUS = "STATUS";

    // Local broadcast manager
    private LocalBroadcastManager broadcastManager;


    /**
     * Convenience method for generating intent for loading specific playlist.
     * @param context Context.
     * @param fileName Filename of playlist XML file.
     * @return Intent for loading specific playlist.
     */
    static Intent createLoadIntent (Context context, String fileName) {
        // An explicit component intent, so only this service receives it.
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio315414_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, fileName);
        // A maximum age of 0 disables the age check
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Load the playlist with the specified filename.
     * @param fileName File name of playlist that should be loaded.
     * @param maxAgeMillis Maximum age of the loaded XML file to be used; if it is older, the status is set to stale.
     * @return Playlist or NULL if the retrieval failed.
     */
    private Playlist loadPlaylist (String fileName, long maxAgeMillis) {
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            Playlist p = null;
            try {
                // The time is taken before loading, so the time spent loading does not count
                // toward the file age.
                long now = System.currentTimeMillis();
                this.loader.load(this, fileName);
                // A cancelled or failed load returns null and leaves the status as the caller set
                // it.
                if (!this.loader.isCancelled() && !this.loader.isFailed()) {
                    // Check the age of the loaded file
                    long fileAgeMillis = now - this.loader.lastModified;
                    // A negative age (a timestamp in the future) also counts as stale. Example:
                    // with a one-day limit of 86400000, a file 90000000 ms old is STALE and null
                    // is returned.
                    if (maxAgeMillis > 0 && (fileAgeMillis < 0 || fileAgeMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        p = this.loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // Hand the loaded playlist to the audio service
                        AudioService.notifyPlaylistLoaded(p);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is an IOException, so it must be caught first to keep
                // NOT_FOUND distinct.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            return p;
        }
        return null;
    }

    /**
     * Retrieves the playlist loading status from the preferences.
     * @param c Context.
     * @return Playlist loading status.
     */
    static PlaylistStatus getStatus (ContextWrapper c) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // If no status has ever been written, UNKNOWN is returned.
        if (sp != null && sp.contains(PREFS_STATUS)) {
            status = PlaylistStatus.valueOf(sp.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Returns the action name prefix of this application's broadcasts.
     * @return Action name prefix for broadcasts sent by this application.
     */
    public static String getActionPrefix() {
        // Broadcast actions are this prefix plus "broadcast." and a name, and receivers must match
        // the full string.
        return "com.bradator.garrysandhunewsongs.Audio315414.PlaylistManager.";
    }

    /**
     * Sets the current playlist.
     * @param p Current playlist.
     */
    static void setCurrentPlaylist (Playlist p) {
        // Only replaces the static playlist; no status is written and no broadcast is made.
        Audio315414_PlaylistManager.currentPlaylist = p;
    }

    /**
     * Create the intent service for retrieving the playlist XML file.
     */
    public Audio315414_PlaylistManager() {
        super("Audio315414_PlaylistManager");
    }

    /**
     * Save a playlist to a file synchronously.
     * @param playlist Playlist to save.
     * @param filename Filename and path where to save the file.
     */
    private void savePlaylist (Playlist playlist, String filename) {
        // Save playlist to a file in case of success
        if (playlist != null && filename != null && !"".equals(filename)) {
            // The loader is replaced, so cancel and onDestroy act on the saving loader from now
            // on.
            setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                // Notify receivers that the playlist has been saved
                Intent playlistSaved = new Intent();
                playlistSaved.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
                playlistSaved.putExtra(Audio315414_PlaylistManager.EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(playlistSaved);

                // Returning here skips the error status and error broadcast below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // In case of failure, inform receivers if they registered for this broadcast
        setStatus(PlaylistStatus.ERROR_SAVING);
        // Null, empty filename or IOException all end here, with no playlist id attached.
        broadcastError(filename, null);
    }

    /**
     * Sets the current status both in the internal status property and in the preferences.
     * @param status Current playlist status.
     */
    private void setStatus (PlaylistStatus status) {
        // commit writes synchronously, so the static status checks see the new value at once.
        this.status = status;
        SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(PREFS_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts errors during loading, expanding or saving.
     * @param fileName Playlist file name, or null.
     * @param playlistId Playlist ID, or null.
     */
    private void broadcastError (String fileName, String playlistId) {
        Intent loadingError = new Intent();
        loadingError.setAction(getActionPrefix() + "broadcast.ERROR");
        loadingError.addCategory(Intent.CATEGORY_DEFAULT);
        // The status field is read here, so callers must call setStatus before broadcastError.
        loadingError.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            loadingError.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            loadingError.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(loadingError);
    }

    /**
     * Returns the current playlist.
     * @return Current playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Indicates whether a playlist is being expanded (useful if the protected member variable cannot be accessed).
     * @return TRUE if a playlist is being expanded, FALSE otherwise.
     */
    static boolean isExpanding (ContextWrapper c) {
        // This reads the persisted preference rather than the instance field, so it works without
        // a service instance and survives process restarts.
        return getStatus(c) == PlaylistStatus.EXPANDING;
    }

    /**
     * Indicates whether a playlist is being loaded or expanded (useful if the protected member variable cannot be
     * accessed).
     * @return TRUE if a playlist is currently being loaded or expanded, FALSE otherwise.
     */
    static boolean isBusyLoading (ContextWrapper c) {
        PlaylistStatus status = getStatus(c);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Indicates whether a playlist is being saved or expanded (useful if the protected member variable cannot be
     * accessed).
     * @return TRUE if a playlist is currently being saved or expanded, FALSE otherwise.
     */
    static boolean isBusySaving (ContextWrapper c) {
        PlaylistStatus status = getStatus(c);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here, before any intent reaches onHandleIntent, which broadcasts through it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is never marked cancelled on destroy, so an ongoing save is not
        // interrupted.
        if (status != PlaylistStatus.SAVING
                && loader != null
                && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents are handled one at a time on the worker thread.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Persisted first, so isBusyLoading is true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (fileName != null && !"".equals(fileName)) {
                    // Load the playlist
                    final Playlist playlist = loadPlaylist(fileName, maxAge);

                    // Stop here if loading or expanding has been cancelled
                    if (cancelled
                            || (this.loader != null && this.loader.isCancelled())
                            || (this.expander != null && this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                        return;
                    }

                    if (playlist != null) {
                        if (playlist != null) {
                            // Notify receivers that the playlist has been loaded successfully
                            Intent playlistLoaded = new Intent();
                            playlistLoaded.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist changes only on a successful load.
                            currentPlaylist = playlist;
                            playlistLoaded.putExtra(EXTRA_FILENAME, fileName);
                            playlistLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                            broadcastManager.sendBroadcast(playlistLoaded);
                        }
                    }
                    else {
                        // In case of failure, inform receivers if they registered for this broadcast
                        Intent notLoaded = new Intent();
                        notLoaded.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
                        // when the loader reported failure.
                        notLoaded.putExtra(EXTRA_STATUS, status.name());
                        notLoaded.putExtra(EXTRA_FILENAME, fileName);
                        broadcastManager.sendBroadcast(notLoaded);
                    }
                    return;
                }

                // In case of failure, inform receivers if they registered for this broadcast
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Retrieve resource IDs of the additional tracks for expanding the current playlist
                Playlist playlist = getCurrentPlaylist();
                if (playlist != null) {
                    String playlistId = playlist.playlistId;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty check, and savePlaylist then reports
                    // ERROR_SAVING.
                    final boolean saveAfter = !"".equals(fileName)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Expand the existing playlist with the additional tracks
                    Playlist expanded = null;
                    Resources res;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.playlistId);
                        return;
                    }
                    else if (playlist != null
                            && (res = getResources()) != null
                            && (this.expander = new Playlist.PlaylistBuilder(playlist.playlistId, playlist.title)) != null) {
                        final String[] files = res.getStringArray(filesResId);
                        final String[] titles = res.getStringArray(titlesResId);
                        final String[] descriptions = res.getStringArray(descriptionsResId);
                        final String[] trackTypes = res.getStringArray(trackTypesResId);
                        // Playlist metadata is carried over, and only tracks are added.
                        expander.folder = playlist.folder;
                        expander.description = playlist.description;
                        expander.language = playlist.language;
                        expander.category = playlist.category;
                        expander.version = playlist.version;
                        expanded = expander
                                .addTracks(files, titles, descriptions, trackTypes)
                                .build();
                    }

                    // Check for user cancellation
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.notifyPlaylistLoaded(expanded);

                        if (expanded != null) {
                            // Notify receivers that the playlist has been expanded successfully
                            Intent playlistExpanded = new Intent();
                            playlistExpanded.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expanded;
                            playlistExpanded.putExtra(EXTRA_PLAYLIST_ID, expanded.playlistId);
                            broadcastManager.sendBroadcast(playlistExpanded);
                        }

                        // Save the expanded playlist if requested
                        if (saveAfter) {
                            // Saving follows the EXPANDED broadcast and moves the status on to
                            // SAVING and then SAVED or ERROR_SAVING.
                            savePlaylist(expanded, fileName);
                        }
                    }

                    // The playlist could not be expanded
                    else {
                        // In case of failure, inform receivers if they registered for this broadcast
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    return;
                }

                // In case of failure, inform receivers if they registered for this broadcast
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(
                        currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
                return;
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread, so a cancel takes effect while onHandleIntent is busy with
        // another intent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                // The loader state is set directly, and the loader's isCancelled checks read it.
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
