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
 * An {@link IntentService} subclass for handling asynchronous task requests with
 * playlist operations.
 * <p>
 * <b>Intent filters supported:</b>
 * <ul>
 *     <li> Loading (action = {@link #ACTION_LOAD}, extra = ({@link #EXTRA_FILENAME}, {@link #EXTRA_MAX_AGE_MILLISECS}))
 *     <li> Expanding a playlist (action = {@link #ACTION_EXPAND}, extra = ({@link #EXTRA_FILES_RES_ID},
 *     {@link #EXTRA_TITLES_RES_ID}, {@link #EXTRA_DESCRIPTIONS_RES_ID}, {@link #EXTRA_TRACK_TYPES_RES_ID},
 *     {@link #EXTRA_FILENAME}, {@link #EXTRA_SAVE_AFTER_EXPANDING}))
 *     <li> Saving to specified file (action = {@link #ACTION_SAVE}, extra = {@link #EXTRA_FILENAME})
 *     <li> Cancel current load  or expand request (action = {@link #ACTION_CANCEL})
 * </ul>
 */

public class Audio315653_PlaylistManager extends IntentService {

    /**
     * Must stay above the constants built from it. It comes from a method call rather than a
     * constant expression, so the other constants see it only because static fields are
     * initialized in textual order.
     */
    private final static String ACTION_PREFIX = getActionPrefix();

    private static final String ACTION_LOAD =
            ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND =
            ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE =
            ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL =
            ACTION_PREFIX + "action.CANCEL";

    private static final String ACTION_PLAYLIST_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR =
            ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Extra keys are full literals, not built from ACTION_PREFIX, so changing the prefix leaves
     * them unchanged.
     */
    private static final String EXTRA_FILES_RES_ID =
            "com.bradator.garrysandhunewsongs.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.bradator.garrysandhunewsongs.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.bradator.garrysandhunewsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.bradator.garrysandhunewsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME =
            "com.bradator.garrysandhunewsongs.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID =
            "com.bradator.garrysandhunewsongs.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.bradator.garrysandhunewsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.bradator.garrysandhunewsongs.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS =
            "com.bradator.garrysandhunewsongs.PlaylistManager.extra.STATUS";


    //  Constants for SharedPreferences
    private static final String STATUS_ID =
            "com.bradator.garrysandhunewsongs.Audio315653.PlaylistManager";
    private static final String STATUS_KEY =
            "STATUS";

    private LocalBroadcastManager broadcastManager;
    /**
     * These volatile fields are shared between the main thread (onStartCommand, onDestroy) and the
     * worker thread running onHandleIntent.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    /**
     * Static, so the playlist outlives each service instance and stays available to the static
     * accessors for as long as the process lives.
     */
    private static Playlist currentPlaylist;


    /**
     * Creates a service object
     */
    public Audio315653_PlaylistManager() {
        // Name given to the worker thread.
        super("Audio315653_PlaylistManager");
    }


    /**
     * Returns a common prefix for the intent filter actions and broadcasts
     * defined for this service.
     *
     * @return The prefix String.
     */
    public static String getActionPrefix() {
        return "com.bradator.garrysandhunewsongs.Audio315653.PlaylistManager.";
    }


    /**
     * Returns the status of the current playlist operation, stored in
     * {@link SharedPreferences}.
     * @param context A context
     * @return The manager's current status.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(STATUS_ID,
                Context.MODE_PRIVATE);
        // A missing file or missing key leaves the result UNKNOWN.
        boolean found = prefs != null && prefs.contains(STATUS_KEY);
        if (found) {
            String name = prefs.getString(STATUS_KEY, status.name());
            // valueOf throws IllegalArgumentException for a name that matches no PlaylistStatus
            // constant, so only setStatus should write STATUS_KEY in this preferences file.
            status = PlaylistStatus.valueOf(name);
        }
        return status;
    }


    /**
     * Returns TRUE if the service is busy expanding a playlist
     * (from checking status in {@link SharedPreferences}).
     * @param context A context.
     * @return Returns TRUE or FALSE.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }


    /**
     * Returns TRUE if the service is busy loading or expanding a playlist
     * (from checking status in {@link SharedPreferences}).
     * @param context A context.
     * @return Returns TRUE or FALSE.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);
        return currentStatus == PlaylistStatus.LOADING
                || currentStatus == PlaylistStatus.EXPANDING;
    }


    /**
     * Returns TRUE if the service is busy saving or expanding a playlist
     * (from checking status in {@link SharedPreferences}).
     * @param context A context.
     * @return Returns TRUE or FALSE.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);
        return currentStatus == PlaylistStatus.SAVING
                || currentStatus == PlaylistStatus.EXPANDING;
    }


    /**
     * Package-friendly access to the currently loaded or expanded playlist.
     * @return Currently loaded or expanded playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    /**
     * Package-friendly method to store the playlist object so others can access it.
     * @param playlist Playlist object from {@link Playlist.PlaylistLoader} or {@link Playlist.PlaylistBuilder}
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }


    /**
     * Fills-in required extras for an intent that can be used with this class's onHandleIntent()
     * method to load a playlist. The maximum age is set to 0, so the file is never treated as stale.
     * <p>Note:
     * <ul>
     *     <li> The service will broadcast intent action ACTION_PLAYLIST_LOADED if it
     *     successfully loads the playlist.
     *     <li> If the file is too old, or if it cannot be loaded, it will broadcast (ACTION_PLAYLIST_NOT_LOADED)
     *     failure. You can check the SharedPreferences (status value
     *     PlaylistStatus.STALE or PlaylistStatus.NOT_FOUND) for the reason.
     * </ul>
     *
     * @param context Parent context
     * @param filename Name of the saved playlist file.
     * @return The Intent that can be passed to onHandleIntent().
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio315653_PlaylistManager.class);
        intent.putExtra(Audio315653_PlaylistManager.EXTRA_FILENAME, filename);
        // 0 disables the staleness check in loadPlaylist. An intent without this extra gets the
        // one-day default instead.
        long maxAgeMillis = 0L;
        intent.putExtra(Audio315653_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);
        return intent;
    }


    /**
     * Called when service is created. Initialize the broadcast manager.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    /**
     * Called when the service is no longer needed. Make sure the loader stops loading.
     */
    @Override
    public void onDestroy() {
        // While status is SAVING the loader is left running, so destroying the service does not
        // cut off a save. Any other load or save in progress is marked CANCELLED.
        if (status != PlaylistStatus.SAVING && loader != null){
            if (loader.isLoading() || loader.isSaving()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }


    /**
     * Method called by OS that actually gets the intent and handles the function
     * requested within.
     * @param inputIntent Intent that defines the function to perform. E.g., load or expand
     *              a playlist, etc.
     */
    @Override
    protected void onHandleIntent(Intent inputIntent) {
        // A null intent is ignored.
        if (inputIntent != null) {
            Playlist playlist = null;
            String action = inputIntent.getAction();

            // Saves whatever is in currentPlaylist. With none loaded, savePlaylist reports
            // ERROR_SAVING.
            if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = inputIntent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);

            } else if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = inputIntent.getStringExtra(EXTRA_FILENAME);
                //  Defaults to one day
                long expire = inputIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);

                //  Check invalid input
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // setStatus must come before broadcastError, which reads the status field for
                    // EXTRA_STATUS. The same order holds at every error broadcast.
                    broadcastError(filename, null);
                    return;
                }

                //  Execute load
                playlist = loadPlaylist(filename, expire);


                //  Check if operation cancelled
                boolean stopped = cancelled
                    || (loader != null && loader.isCancelled())
                    || (expander != null && expander.isCancelled());

                if (stopped) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }


                // Broadcast results
                if (playlist != null) {
                    if (playlist != null) {
                        //  Notify client
                        String intentAction = ACTION_PLAYLIST_LOADED;
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(intentAction);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before sending, so receivers calling getCurrentPlaylist get the
                        // loaded playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                } else {
                    //  Notify client
                    String intentAction = ACTION_PLAYLIST_NOT_LOADED;
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(intentAction);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Tells receivers why the load failed, e.g. STALE, NOT_FOUND or ERROR_LOADING
                    // as set by loadPlaylist.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }


            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                String playlistId = null;
                // The static playlist is read once, so the whole expansion, including the id sent
                // in error broadcasts, refers to the same source even if setCurrentPlaylist is
                // called meanwhile.
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                playlistId = sourcePlaylist.playlistId;

                //  Get resource IDs passed into intent. They name the string arrays
                //  the playlist is expanded with.

                int filesResId = inputIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = inputIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = inputIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = inputIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = inputIntent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this check, and the later savePlaylist call then reports
                // ERROR_SAVING.
                boolean saveExpandedPlaylist = !"".equals(filename)
                        && inputIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                //  Check if operation cancelled before it started
                if (cancelled) {
                    playlist = null;
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.playlistId);
                    return;
                } else {
                    //  Read from resources and expand playlist
                    Resources resources = getResources();
                    if (sourcePlaylist != null && resources != null) {
                        // The builder takes only the id and title. The remaining metadata is
                        // copied from the source playlist below.
                        expander = new Playlist.PlaylistBuilder(sourcePlaylist.playlistId,
                                sourcePlaylist.title);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.folder = sourcePlaylist.folder;
                            expander.description = sourcePlaylist.description;
                            expander.artist = sourcePlaylist.artist;
                            expander.genre = sourcePlaylist.genre;
                            expander.artworkUrl = sourcePlaylist.artworkUrl;

                            playlist = expander
                                    .addTracks(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }



                //  Check if operation cancelled
                boolean stopped = expander != null && expander.isCancelled();

                if (stopped) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }


                // Broadcast results
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // Hands the expanded playlist to the service.
                    AudioService.notifyPlaylistLoaded(playlist);

                    //  Notify client
                    String intentAction = ACTION_PLAYLIST_EXPANDED;
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(intentAction);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaced before the broadcast goes out, so receivers calling
                    // getCurrentPlaylist get the expanded playlist.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                    broadcastManager.sendBroadcast(broadcastIntent);

                    // Saving moves the stored status on through SAVING to SAVED or ERROR_SAVING,
                    // so EXPANDED does not stay stored.
                    if (saveExpandedPlaylist) {
                        savePlaylist(playlist, filename);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);

                }


            } else if (ACTION_CANCEL.equals(action)) {
                //  This gets handled outside the thread, i.e., in onStartCommand()
            }
        }
    }


    /**
     * Called by the system for each start request. Cancel requests are handled here
     * right away, outside the worker thread.
     * @param intent Intent that was sent to the service.
     * @param flags System flags.
     * @param startId Identifier of this start request.
     * @return The value returned by the superclass.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Cancel is handled here, on the main thread, because IntentService runs queued
            // intents one at a time on its worker thread. A cancel queued there would only be seen
            // after the running load or expand had finished. The volatile fields let the worker
            // observe it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // stopSelf() without a start id stops the service even when other requests are
                // queued. The cancel intent is still passed to the superclass below, and
                // onHandleIntent does nothing with it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * Loads a playlist from local storage
     * @param filename Name of playlist
     * @param maxAge Max. age in milliseconds
     * @return The loaded playlist, or null if it could not be loaded
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return null;
        }

        try {
            // Time is taken before loading, so the load's own duration is not counted toward the
            // file's age.
            long currentTime = System.currentTimeMillis();
            loader.load(this, filename);
            // On cancel, or on a failure without an exception, status is left at LOADING. The
            // caller turns a cancel into CANCELLED_LOADING, while a failure reaches the NOT_LOADED
            // broadcast still carrying LOADING.
            if (loader.isCancelled() || loader.isFailed()) {
                return null;
            }

            //  If the file is too old, act as if load never occurred
            long lastMod = loader.lastModified;
            long age = currentTime - lastMod;
            // A maxAge of 0 or less turns the staleness check off, which is how createLoadIntent
            // asks for no expiry. A modification time in the future (negative age) also counts as
            // stale. With the one-day default of 86400000 ms (24 × 60 × 60 × 1000), a file written
            // 25 hours ago has age 90000000 and is reported STALE.
            if (maxAge > 0 && (age < 0 || age > maxAge)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }

            playlist = loader.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);

            AudioService.notifyPlaylistLoaded(playlist);

        } catch (FileNotFoundException fne) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }


    /**
     * Save a playlist locally (asynchronously in this service thread)
     * @param playlist Playlist to save
     * @param filename Filename of playlist
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saveError = false;
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Replacing the loader field lets a cancel or onDestroy reach the loader doing this save.
        loader = new Playlist.PlaylistLoader(playlist);

        if (loader == null) {
            return;
        }

        //  Save playlist, after done broadcast result
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            String intentAction = ACTION_PLAYLIST_SAVED;
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(intentAction);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcastIntent);

        } catch (IOException ioe) {
            ioe.printStackTrace();
            saveError = true;
        }

        if (saveError) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }


    /**
     * Broadcasts an error message to the client. Gets the error details from the
     * service's current status.
     *
     * @param filename Filename that was being operated on, if any
     * @param playlistId Playlist ID of the current playlist.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }


    /**
     * Updates the service's status and stores it in SharedPreferences so it can be queried
     * by anyone.
     *
     * @param newStatus New status value to set.
     */
    private void setStatus(PlaylistStatus newStatus) {

        status = newStatus;

        SharedPreferences.Editor editor = null;
        // Same file name and mode as readStatus, so both see the same stored value.
        SharedPreferences prefs = getSharedPreferences(STATUS_ID, Context.MODE_PRIVATE);
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, newStatus.name());
                // commit() blocks until the value is written. All callers run on the worker thread
                // inside onHandleIntent, so the main thread is not held up.
                editor.commit();
            }
        }
    }

}
