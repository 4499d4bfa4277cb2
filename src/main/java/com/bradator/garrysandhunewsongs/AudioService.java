/*
 * Playback service for one Playlist that uses a new MediaPlayer for each track. Screens bind to it
 * and send start intents, whose actions it maps onto the Preparing, Playing, Paused and Stopped
 * states. Every state change, track change and error goes out as a local broadcast. A play request
 * for a list the service does not hold waits until that list's manager loads it and reports it
 * through notifyPlaylistLoaded or its PLAYLIST_LOADED broadcast. Remote tracks that the current
 * cache has stored play from their local file.
 */
package com.bradator.garrysandhunewsongs;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays the tracks of one Playlist with a MediaPlayer. The screens bind it with the START action,
 * drive it with startService intents (the get*Action() actions) and follow it through the local
 * broadcasts it sends (STATE_CHANGED, POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED, TRACK_CHANGED,
 * ERROR).
 */
public class AudioService extends Service {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    // The running instance, set in onCreate and cleared in onDestroy; read on the main thread only.
    private static AudioService instance;
    // The last list each playlist manager reported, by playlistId, so a deferred PLAY can find it.
    private static final Map<String, Playlist> loadedPlaylists = new HashMap<>();

    /**
     * Failed tracks since the screens last reset it.
     */
    public int errorCount;
    /**
     * Set by the screens through setDisabledByError. While it is true, play and track starts only
     * broadcast an error.
     */
    private boolean disabledByError;
    /**
     * Copied into the current playlist's playbackState on every change through setState.
     */
    private PlaybackState state = PlaybackState.Stopped;
    private Playlist playlist;
    // The item last handed to the player (null before the first play), and the list it came from.
    private AudioItem currentItem;
    private Playlist currentList;
    /**
     * Answers only when no playlist is set; setRepeatMode writes this field and the playlist's
     * mode together.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private MediaPlayer mediaPlayer;
    /**
     * True only between onPrepared and the next release. Position, duration, seeking and resuming
     * all depend on it, because a MediaPlayer cannot report or seek before it is prepared.
     */
    private boolean prepared;
    private LocalBroadcastManager broadcastManager;

    // A PLAY for a list the service does not hold waits here until that list is loaded.
    private String pendingPlaylistId;
    private int pendingTrackIndex;
    private BroadcastReceiver playlistLoadedReceiver;

    /**
     * Called by the playlist managers, on their worker threads, with every list they load or expand.
     * A running service that plays the same list as another instance takes the new instance, keeping
     * its current track; a PLAY waiting for that list starts.
     */
    static void notifyPlaylistLoaded(final Playlist p) {
        if (p == null) {
            return;
        }
        // Lists without an id are not remembered and can never complete a waiting play, though
        // they can still replace an equal list that is playing.
        if (p.playlistId != null) {
            synchronized (loadedPlaylists) {
                loadedPlaylists.put(p.playlistId, p);
            }
        }
        // Worker threads hand the list over to the main thread, where instance and the playback
        // fields are used.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (instance != null) {
                    instance.onPlaylistLoaded(p);
                }
            }
        });
    }

    private void onPlaylistLoaded(Playlist p) {
        // A waiting play takes priority over swapping in a new instance of the list that is
        // playing.
        if (pendingPlaylistId != null && pendingPlaylistId.equals(p.playlistId)) {
            playPending(p);
        } else if (playlist != null && playlist != p && playlist.isSameList(p)) {
            // The playing track is looked up in the new instance by item, then by uri.
            AudioItem item = getCurrentItem();
            if (item != null) {
                // The track is looked up first by indexOf and then by uri. If neither finds it,
                // the new list keeps its own current index.
                int index = p.indexOf(item);
                if (index == -1) {
                    index = p.indexOfUri(item.uri);
                }
                if (p.isValidIndex(index)) {
                    p.setCurrentIndex(index);
                }
            }
            // The new instance takes over the playback state, so screens that read it see what is
            // playing.
            p.playbackState = state;
            playlist = p;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // The static instance lets notifyPlaylistLoaded reach this service without binding to it.
        instance = this;
    }

    @Override
    public void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        // A waiting play is dropped and its receiver unregistered, so it cannot fire into a
        // destroyed service.
        cancelPendingPlay();
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new AudioServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives no action, and no branch below matches it.
        final String action = intent != null ? intent.getAction() : null;

        if ("com.bradator.garrysandhunewsongs.audio.action.START".equals(action)) {
            // Nothing to do here: the intent only keeps the service alive.
        } else if (getPlayAction().equals(action)) {
            // -1 (no extra) plays the list's current track, or the first.
            final int index = intent.getIntExtra("com.bradator.garrysandhunewsongs.extra.TRACK_INDEX", -1);
            final String playlistId = intent.getStringExtra("com.bradator.garrysandhunewsongs.extra.PLAYLIST_ID");
            // The error check comes first, so a disabled service does not even register a waiting
            // play.
            if (disabledByError) {
                broadcastError(getString(R.string.error_unable_to_start_audio_service));
            } else if (playlistId == null || (playlist != null && playlistId.equals(playlist.playlistId))) {
                play(index);
            } else {
                // The download-and-play request: the named list is loaded by its manager first.
                final PendingIntent loadIntent =
                    intent.getParcelableExtra("com.bradator.garrysandhunewsongs.extra.PLAYLIST_LOAD_INTENT");
                requestPlaylist(playlistId, index,
                    intent.getStringExtra("com.bradator.garrysandhunewsongs.extra.PLAYLIST_MANAGER_PREFIX"),
                    loadIntent);
            }
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPreviousAction().equals(action)) {
            // Only a successful move starts a track; otherwise the current track carries on.
            if (playlist != null && playlist.moveToPrevious()) {
                startTrack(playlist.getCurrentItem());
            }
        } else if (getNextAction().equals(action)) {
            if (playlist != null && playlist.moveToNext(Playlist.AdvanceReason.MANUAL)) {
                startTrack(playlist.getCurrentItem());
            }
        }

        // The system does not restart this service after killing it.
        return START_NOT_STICKY;
    }

    /**
     * Registers for the manager's PLAYLIST_LOADED broadcast and sends its load request; the list
     * arrives through notifyPlaylistLoaded or, failing that, from loadedPlaylists on the broadcast.
     */
    private void requestPlaylist(final String playlistId, int index, String managerPrefix,
                                 PendingIntent loadIntent) {
        // Any earlier waiting play is dropped first, so only the latest request remains.
        cancelPendingPlay();
        if (managerPrefix == null || loadIntent == null) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        // The id and index are stored before the load is sent, so a list that arrives in reply
        // finds the request waiting.
        pendingPlaylistId = playlistId;
        pendingTrackIndex = index;
        playlistLoadedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The managers put the list id under their own extra prefix.
                final String id = intent.getStringExtra(
                    "com.bradator.garrysandhunewsongs.PlaylistManager.extra.PLAYLIST_ID");
                // Broadcasts for other lists are ignored. A matching broadcast with nothing in
                // loadedPlaylists leaves the play waiting.
                if (id != null && id.equals(pendingPlaylistId)) {
                    Playlist p;
                    synchronized (loadedPlaylists) {
                        p = loadedPlaylists.get(id);
                    }
                    if (p != null) {
                        playPending(p);
                    }
                }
            }
        };
        // The action is built from the manager's prefix; for example, the prefix "p." gives
        // "p.broadcast.PLAYLIST_LOADED".
        IntentFilter intentFilter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_LOADED");
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(playlistLoadedReceiver, intentFilter);
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            // A cancelled load intent ends the wait at once and reports that there is no playlist.
            cancelPendingPlay();
            broadcastError(getString(R.string.error_no_playlist));
        }
    }

    private void playPending(Playlist p) {
        // The index is saved before the waiting request is cleared.
        final int index = pendingTrackIndex;
        // Clearing the request before playing means a second report of the same list cannot start
        // it again.
        cancelPendingPlay();
        setPlaylist(p);
        play(index);
    }

    private void cancelPendingPlay() {
        pendingPlaylistId = null;
        if (playlistLoadedReceiver != null) {
            broadcastManager.unregisterReceiver(playlistLoadedReceiver);
            playlistLoadedReceiver = null;
        }
    }

    /**
     * Plays the track at index of the playlist (a negative index: its current track, or the first).
     * The paused current track resumes; the track already playing or preparing goes on.
     */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        if (index < 0) {
            // For example, a current index of -1 (none chosen) gives 0, and a current index of 3
            // gives 3.
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        final AudioItem item = playlist.getItem(index);
        if (item == null) {
            broadcastError(getString(R.string.error_could_not_get_selected_item));
            return;
        }
        playlist.setCurrentIndex(index);
        // Asset uris are relative to their list's folder: the same uri in another list is another track.
        if (state != PlaybackState.Stopped && AudioItem.areSame(item, currentItem)
                && (playlist == currentList || playlist.isSameList(currentList))) {
            if (state == PlaybackState.Paused) {
                if (prepared) {
                    mediaPlayer.start();
                    setState(PlaybackState.Playing);
                } else {
                    // Paused while preparing: onPrepared starts it.
                    setState(PlaybackState.Preparing);
                }
            }
            // A track that is Playing or Preparing is left alone.
            return;
        }
        startTrack(item);
    }

    /**
     * Loads item into a new player and prepares it; onPrepared starts it.
     */
    private void startTrack(AudioItem item) {
        if (disabledByError) {
            broadcastError(getString(R.string.error_unable_to_start_audio_service));
            return;
        }
        // The old player is released first, and the mp != mediaPlayer checks below then ignore any
        // late callbacks from it.
        releasePlayer();
        currentItem = item;
        currentList = playlist;
        // A null item stops playback instead of starting a player.
        if (item == null) {
            stop();
            return;
        }
        final MediaPlayer player = new MediaPlayer();
        mediaPlayer = player;
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Callbacks from a player that has since been replaced are ignored.
                if (mp != mediaPlayer) {
                    return;
                }
                prepared = true;
                // A pause while preparing leaves the track paused at its start.
                if (state == PlaybackState.Preparing) {
                    mp.start();
                    setState(PlaybackState.Playing);
                }
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (mp != mediaPlayer) {
                    return;
                }
                // ONE_TRACK stays on the track, ALL_TRACKS wraps, OFF stops at the end.
                if (playlist != null && playlist.moveToNext(Playlist.AdvanceReason.TRACK_ENDED)) {
                    startTrack(playlist.getCurrentItem());
                } else {
                    stop();
                }
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Errors from a replaced player are dropped.
                if (mp == mediaPlayer) {
                    fail("MediaPlayer error " + what + " (" + extra + ")");
                }
                // Handled: no onCompletion follows.
                return true;
            }
        });
        try {
            if (item.isAsset()) {
                // Asset uris are relative to the playlist's asset folder.
                final String folder = playlist != null ? playlist.folder : null;
                final AssetFileDescriptor fd = getAssets().openFd(
                    folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri);
                try {
                    // The player no longer needs the descriptor once setDataSource returns, so it
                    // is closed here.
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    fd.close();
                }
            } else {
                // A track cached under the current cache file plays from its file.
                final AudioCacheMap cache = AudioCacheService.getCurrentCacheMap();
                // The local file is used only when the cache counts the track as cached and the
                // file still exists; otherwise the uri is streamed.
                final String path = cache != null && cache.isCached(item.uri) ? cache.getFilePath(item.uri) : "";
                player.setDataSource(path.length() > 0 && new File(path).exists() ? path : item.uri);
            }
        } catch (Exception e) {
            // IOException for a missing file; the player throws runtime exceptions for bad sources.
            fail(e.getMessage() != null ? e.getMessage() : e.toString());
            return;
        }
        // Preparing is set before prepareAsync so that onPrepared, which checks for it, starts
        // playback; a pause in between turns it into Paused.
        setState(PlaybackState.Preparing);
        broadcast(new Intent("com.bradator.garrysandhunewsongs.broadcast.TRACK_CHANGED"));
        final Intent intent = new Intent("com.bradator.garrysandhunewsongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra("com.bradator.garrysandhunewsongs.extra.NOW_PLAYING_TEXT", getNowPlayingText());
        broadcast(intent);
        // Preparation runs asynchronously so remote tracks do not block the main thread;
        // onPrepared or onError follows.
        player.prepareAsync();
    }

    private void pause() {
        // Only a playing MediaPlayer is paused. While preparing, only the state changes, so
        // onPrepared then does not start the track. Stopped and Paused are left as they are.
        if (state == PlaybackState.Playing) {
            mediaPlayer.pause();
            setState(PlaybackState.Paused);
        } else if (state == PlaybackState.Preparing) {
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        // The track is released, so a later PLAY for the same item starts it again from the
        // beginning.
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    // A failed track counts as an error and stops the player; ERROR follows STATE_CHANGED, so the
    // screens show the message rather than clear the title.
    private void fail(String message) {
        // errorCount only ever grows here; the screens reset the public field.
        errorCount++;
        releasePlayer();
        setState(PlaybackState.Stopped);
        // For example, the title "Intro" and the message "MediaPlayer error 1 (2)" give "Intro:
        // MediaPlayer error 1 (2)".
        final String title = currentItem != null ? currentItem.title : null;
        broadcastError(title != null && title.length() > 0 ? title + ": " + message : message);
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // prepared is cleared even when there was no player, so the position and duration getters
        // return -1.
        prepared = false;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        final Intent intent = new Intent("com.bradator.garrysandhunewsongs.broadcast.STATE_CHANGED");
        intent.putExtra("com.bradator.garrysandhunewsongs.extra.STATE", newState.name());
        intent.putExtra("com.bradator.garrysandhunewsongs.extra.PLAYER_TYPE", 0);
        broadcast(intent);
    }

    private void broadcastError(String message) {
        final Intent intent = new Intent("com.bradator.garrysandhunewsongs.broadcast.ERROR");
        intent.putExtra("com.bradator.garrysandhunewsongs.extra.ERROR_MESSAGE", message);
        broadcast(intent);
    }

    // Every broadcast is local, with the DEFAULT category the screens' filters name.
    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    public void setDisabledByError(boolean disabled) {
        disabledByError = disabled;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * The item last handed to the player, or the playlist's current item before the first play.
     */
    public AudioItem getCurrentItem() {
        if (currentItem != null) {
            return currentItem;
        }
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    public int getCurrentPosition() {
        // Gives -1 when no prepared player exists, such as while Preparing or Stopped.
        return prepared ? mediaPlayer.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return prepared ? mediaPlayer.getDuration() : -1;
    }

    public void seekTo(int ms) {
        // A seek before preparation is ignored and sends no POSITION_CHANGED.
        if (prepared) {
            mediaPlayer.seekTo(ms);
            final Intent intent = new Intent("com.bradator.garrysandhunewsongs.broadcast.POSITION_CHANGED");
            intent.putExtra("com.bradator.garrysandhunewsongs.extra.SEEK_POSITION", ms);
            broadcast(intent);
        }
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isStreaming() {
        final AudioItem item = getCurrentItem();
        return item != null && item.type != null && item.type.isLiveStream();
    }

    /**
     * True when a prepared track is playing or paused.
     */
    public boolean isTrackLoaded() {
        return prepared && (state == PlaybackState.Playing || state == PlaybackState.Paused);
    }

    /**
     * The current track's title (its uri when it has none) from the start of its preparation until
     * it stops; otherwise the no-track text.
     */
    public String getNowPlayingText() {
        if (currentItem != null && state != PlaybackState.Stopped) {
            if (currentItem.title != null && currentItem.title.length() > 0) {
                return currentItem.title;
            }
            return currentItem.uri;
        }
        return getString(R.string.no_track);
    }

    public Playlist.RepeatMode getRepeatMode() {
        // The playlist's own mode takes priority; the field only answers when no playlist is set.
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        repeatMode = mode;
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // SEQUENTIAL is reported when there is no playlist; the service has no way to set shuffle.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        // onStartCommand compares intents against these exact strings, so senders must use them
        // unchanged.
        return "com.bradator.garrysandhunewsongs.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.bradator.garrysandhunewsongs.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.bradator.garrysandhunewsongs.audio.action.STOP";
    }

    public String getPreviousAction() {
        return "com.bradator.garrysandhunewsongs.audio.action.PREVIOUS";
    }

    public String getNextAction() {
        return "com.bradator.garrysandhunewsongs.audio.action.NEXT";
    }
}
