/*
 * Drives a playlist screen: it builds or loads a Playlist, shows it in a RecyclerView, and
 * controls playback by sending action intents to a bound AudioService while mirroring that
 * service's state in a seek bar, time labels, a title line and play/pause buttons. Two service
 * connections, one to AudioService and one to AudioCacheService, are bound in onStart and released
 * in onStop, and local broadcast receivers registered and unregistered in the same pair of
 * callbacks feed playback state, cache loading and playlist-manager results back into the UI. The
 * playlist field is shared by all of these paths and is replaced whenever the playlist manager
 * reports a load or an expansion, after which it is handed to the service. A background
 * CacheSyncTask reconciles cache entries with the playlist and the playback state. The row context
 * menu routes per-track actions such as setting a sound, sharing, downloading or showing track
 * info through permission requests, services and managed dialogs.
 */
package com.bradator.garrysandhunewsongs;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is itself the adapter's item-click and context-menu listener, so a tap on a row
 * lands in onItemClick and a long press lands in onCreateItemContextMenu, and both receive the row
 * position, which is also the playlist index.
 */
public class Audio315414 extends AndromoActivity implements View.OnClickListener, AudioPlaylistAdapter.ItemClickListener, AudioPlaylistAdapter.ContextMenuListener {
    private static boolean defaultEnabled = true;

	// Activity helper
	private static AndromoActivity.ParentHelper activityHelper = new AndromoActivity.ParentHelper();

    // Customization parameters

    // Flag to control whether or not to show the Ringtone menu item in the player.
    private boolean ringtoneMenuEnabled = true;

    // Flag to control whether or not to show the Notification menu item in the player.
    private boolean notificationMenuEnabled = true;

    // Flag to control whether or not to show the Alarm menu item in the player.
    private boolean alarmMenuEnabled = true;

    // Flag to control whether or not to show the Share menu item in the player.
    private boolean shareMenuEnabled = true;

    // Flag to control whether or not to show the Share options menu item.
    private boolean shareOptionEnabled = true;

    // UI fields

    private ImageButton playButton;
    /**
     * Only one of playButton and pauseButton is visible at a time; updatePlayPauseButtons switches
     * between them and looks each up lazily if onCreate did not find it.
     */
    private ImageButton pauseButton;

    /**
     * These view references are filled lazily by the setters below. onStop nulls trackTitleView
     * and seekBar, and playTrack nulls trackTitleView, so the next use finds the views again with
     * findViewById.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * The seek bar's max is set to the service's duration and its progress to the service's
     * position, so a value the user drags to is passed unchanged to audioService.seekTo.
     */
    private SeekBar seekBar;

    /**
     * Its adapter is the AudioPlaylistAdapter created in refreshPlaylistView. Many handlers call
     * notifyDataSetChanged on it after a state change, because the rows show the current track and
     * cache state and need a redraw to follow them.
     */
    protected RecyclerView recyclerView;

    // Options menu item field
    private MenuItem refreshItem;

    /**
     * Set only by onToolbarSwatchReady when it receives a colour other than -1, and used as the
     * background of the music controls.
     */
    private int toolbarColor;

    /**
     * -1 means the resource id has not been resolved yet; onCreate fills it from AppInfo, and the
     * share actions use it for the fallback text built from the app name.
     */
    int appNameResId = -1;
    /**
     * Both starting values are replaced by applyThemeColor. iconColor is used for active controls,
     * while iconTint colours the shuffle and repeat indicators when their mode is off.
     */
    private int iconColor = -536870913;
    private int iconTint = -536870913;

    // Data fields

    // Playlist data storage.
    private Playlist playlist;

    // Audio service connection fields
	private AudioService audioService;
	/**
	 * serviceBound is true only between onServiceConnected and a disconnect or onStop.
	 */
	private boolean serviceBound = false;
	/**
	 * Set when bindService has been called and cleared in onStop, so onStart does not bind a
	 * second time while a connection is still pending.
	 */
	private boolean serviceBindRequested = false;
    /**
     * On connection the UI is refreshed, the activity and service playlists are reconciled, and
     * any pending autoplay is started; all of this needs both the service and a playlist to exist.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        // Called when the connection with the service is established
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service instance is read from the binder's serviceReference; the null checks on
            // audioService that follow allow for it being null.
            audioService = (AudioService) ((AudioServiceBinder)service).serviceReference.get();
            serviceBound = true;
            // The UI is refreshed first so the seek bar, title and buttons match the service
            // before the blink and the playlist handling below.
            updatePlayerUi();
            // If we were previously paused, show blinking
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // When the service already holds the same list, the service's copy, with its current
            // index and state, is adopted; when it holds no list or an empty one, the activity's
            // list is handed to it instead.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Only update our playlist from the service playlist if they're the same list.
                    if (playlist.isSameList(servicePlaylist)) {
                        // After this assignment the activity and the service share one Playlist
                        // object, so index changes made by the service appear in the rows that the
                        // adapter draws.
                        playlist = servicePlaylist;
                        // Reset errors count because we have a new playlist.
                        audioService.errorCount = 0;
                        audioService.setDisabledByError(false);
                        // The adapter may still show the list that was loaded locally, so it is
                        // pointed at the adopted service list.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            ((AudioPlaylistAdapter)adapter).setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // No service playlist, so use the one we loaded.
                    audioService.setPlaylist(playlist);
                    // Reset errors count because we have a new playlist.
                    audioService.errorCount = 0;
                    audioService.setDisabledByError(false);
                }
                // A track requested through the AutoPlayTrack extra takes priority over a pending
                // start of track 0. Both flags are cleared here, so the start happens only once
                // even though the service can connect again after the next onStart.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlaybackPending = false;
                } else if (startPlaybackPending) {
                    playTrack(0);
                    startPlaybackPending = false;
                }
            }
            // The icons follow the stored preferences, which can differ from the modes carried by
            // a playlist just adopted from the service.
            updateShuffleIcon(getShuffleModeSetting());
            updateRepeatIcon(getRepeatModeSetting());
        }

        // Called when the connection with the service disconnects unexpectedly
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy sets it
            // to null.
            serviceBound = false;
        }
    };

    /**
     * Cleared in onCreate and consumed by onServiceConnected and refreshPlaylistView; while it is
     * true, track 0 starts as soon as both a playlist and the service are available.
     */
    private boolean startPlaybackPending;
    /**
     * -1 means no autoplay. onCreate reads the value from the launching intent, and whichever of
     * onServiceConnected or refreshPlaylistView first has both a playlist and the service plays it
     * and resets it to -1.
     */
    private int autoPlayTrack = -1;

    // Paused-state blinking
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Each tick of the blinker flips the current-time label between visible and invisible;
            // blinkVisible holds the state to apply on the next tick.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    // used by blinking code
    private boolean blinkVisible = false;

    // Seek bar progress updater code
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // The updater reads the service position, writes it to the seek bar and the time
            // label, and reschedules itself after 1000 ms only while the service reports playing,
            // so the loop ends by itself after a pause or a stop. A position of -1 means none is
            // available, and the label then shows 0:00.
            if (audioService != null && seekBar != null) {
                int audioPos = audioService.getCurrentPosition();
                if (audioPos != -1) {
                    seekBar.setProgress(audioPos);
                    setCurrentTimeText(TimeFormat.format(audioPos));
                } else {
                    seekBar.setProgress(audioPos);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    // Receiver for broadcasts from the audio service
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Handles the audio service's broadcasts registered in onStart: state changes, position
         * changes, now-playing text, track changes and errors.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service is playing this activity's list, so
            // playback started from another list does not change this screen.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.bradator.garrysandhunewsongs.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.bradator.garrysandhunewsongs.extra.STATE");
                // Enum valueOf throws IllegalArgumentException for a name that is not a
                // PlaybackState and NullPointerException when the extra is missing, so the service
                // must always send a valid state name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // A new track is starting: its title is shown, the pause button appears,
                    // blinking stops and the time display is zeroed before the first position
                    // arrives.
                    case Preparing:
                        // Show the now-playing text
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(/*playing=*/true);
                        stopBlinking();
                        // Clear track time displays
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(/*playing=*/true);
                        stopBlinking();
                        break;
                    // The title is blanked only when it is not already the no-track text, so a
                    // no-track message survives the stop.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(/*playing=*/false);
                        stopBlinking();
                        // Clear status text
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Pausing keeps the current time on screen and starts blinking it; the blink
                    // is stopped again by the Preparing, Playing or Stopped states.
                    case Paused:
                        updatePlayPauseButtons(/*playing=*/false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Update the selected state
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Any state change can move the highlighted row or change its icon, so the whole
                // list is redrawn.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.bradator.garrysandhunewsongs.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0, which moves the seek bar to the start
                    // and shows 0:00.
                    int position = intent.getIntExtra("com.bradator.garrysandhunewsongs.extra.SEEK_POSITION", 0);
                    // Update seek bar and time
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("com.bradator.garrysandhunewsongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.bradator.garrysandhunewsongs.extra.NOW_PLAYING_TEXT");
                // Example: the service is stopped, the title shows 'Song A' and the text 'Song B'
                // arrives, so the title becomes blank. If the title already showed the no-track
                // text, 'Song B' would be shown instead.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    // If we're stopped, show blank, since metadata can arrive
                    // just after the stream stops.
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.bradator.garrysandhunewsongs.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            } else if ("com.bradator.garrysandhunewsongs.broadcast.ERROR".equals(action)) {
                // The error message replaces the title line rather than appearing as a toast; a
                // null message leaves the title as it was.
                String toastText = intent.getStringExtra("com.bradator.garrysandhunewsongs.extra.ERROR_MESSAGE");
                if (toastText != null) {
                    setTrackTitle(toastText);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        // Registered for LOADED: once the current cache file has loaded, the rows are synced again;
        // the sync started at connect may have run over a map that was still empty.
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only a LOADED broadcast for audio_cache.dat, the file that cacheConnection makes the
            // current cache file, starts a sync. Any running task is cancelled first; it stops at
            // its next per-item isCancelled check.
            if (audioCacheService != null && "audio_cache.dat".equals(intent.getStringExtra("com.bradator.garrysandhunewsongs.extra.FILENAME"))) {
                if (cacheTask != null) {
                    cacheTask.cancel(true);
                }
                cacheTask = new CacheSyncTask();
                // The task reads playlist, audioService and audioCacheService through this
                // reference and calls their methods from its background thread.
                cacheTask.activity = Audio315414.this;
                cacheTask.execute();
            }
        }
    }

    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Registered in onStart for the two SetRingtoneService result actions and unregistered in
     * onStop together with the other receivers.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // No feedback is shown for either result.
            if ("com.bradator.garrysandhunewsongs.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.bradator.garrysandhunewsongs.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    private SetRingtoneReceiver setRingtoneReceiver;

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A saved playlist was read back by Audio315414_PlaylistManager. The manager's static
            // current playlist replaces the activity's list, takes on the stored shuffle and
            // repeat modes, is handed to the service, is shown, and is saved again.
            if ("com.bradator.garrysandhunewsongs.Audio315414.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // doPlay is true when the service holds no list or holds the list that is about to
                // be replaced; in that case the new copy becomes the service's playlist as well.
                boolean doPlay = false;
                if (audioService != null) {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    // we need to do this before we assign the new playlist
                    // to our playlist variable!
                    doPlay = (audioPlaylist == null || audioPlaylist.isSameList(playlist));
                }
                // Copy repeat mode and shuffle mode settings
                Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();
                // Copy the playlist
                Playlist newPlaylist = Audio315414_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // attachPlaylistToService copies the service's current track index and
                    // playback state onto the new copy when both describe the same list.
                    attachPlaylistToService(playlist);
                    // Refresh the playlist
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleModeSetting());
                    updateRepeatIcon(getRepeatModeSetting());
                    // Save so if we get interrupted, the state doesn't revert
                    savePlaylist();
                    // check if we were playing this list, and if so, play the new version of it
                    if (doPlay) {
                        // doPlay can only be true when audioService was non-null in the check
                        // above, which this call relies on.
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    // Update UI
                    updatePlayerUi();
                    // blink the now-playing if paused
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.bradator.garrysandhunewsongs.Audio315414.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No playlist to load - expand it
                expandPlaylist();
            } else if ("com.bradator.garrysandhunewsongs.Audio315414.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handles the result of an expand request. The replacement works as for
                // PLAYLIST_LOADED, but the list is not saved here because the expand intent asks
                // the manager to save it, and the player refresh and blink check are left out. The
                // refresh spinner stops whether or not a new list arrived.
                boolean doPlay = false;
                if (audioService != null) {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    // we need to do this before we assign the new playlist
                    // to our playlist variable!
                    doPlay = (audioPlaylist == null || audioPlaylist.isSameList(playlist));
                }
                // Copy repeat mode and shuffle mode settings
                Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();
                Playlist newPlaylist = Audio315414_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // Copy the playlist
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylistToService(playlist);
                    // Refresh the playlist
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleModeSetting());
                    updateRepeatIcon(getRepeatModeSetting());
                    // check if we were playing this list, and if so, play the new version of it
                    if (doPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                // Stop the refresh animation if necessary
                stopRefreshAnimation();
            } else if ("com.bradator.garrysandhunewsongs.Audio315414.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // don't care
            } else if ("com.bradator.garrysandhunewsongs.Audio315414.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is parsed with valueOf. Only ERROR_EXPANDING needs handling,
                // because only expandPlaylist starts the refresh animation.
                String statusStr = intent.getStringExtra("com.bradator.garrysandhunewsongs.PlaylistManager.extra.STATUS");
                PlaylistStatus status = statusStr != null ? PlaylistStatus.valueOf(statusStr) : null;
                if (status != null) {
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            // Stop the refresh animation
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Runs on a background thread to bring each tracked cache entry in line with the cache
     * setting, the presence of its file and the playback state of the service, and returns whether
     * any entry changed so that onPostExecute can redraw the list.
     */
    final class CacheSyncTask extends AsyncTask<Object,Object,Object> {
        Audio315414 activity;

        /***
         * Code to run in a background thread.
         * Don't interact with UI elements in here!
         * @param params Ignored in this implementation.
         * @return Boolean.TRUE if the list needs to be refreshed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            // see if we need to sync the cache and playlist states
            Playlist currentPlaylist = activity.playlist;
            // Becomes true once any keep flag or state is changed, or the current item's state is
            // rewritten; only then is the list redrawn.
            boolean needUiRefresh = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean cacheAllowed = CachePrefs.isCacheEnabled();
                boolean autoDownloadEnabled = CachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // The service's current item can be matched only when the service is playing
                    // this list; otherwise AudioItem.empty() is used as the item to compare
                    // against.
                    boolean playlistIsPlaying = activity.playlist.isSameList(activity.audioService.getPlaylist());
                    // item being played, if any
                    AudioItem currentAudioItem = playlistIsPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentItem = item.matches(currentAudioItem);
                            // Only URLs that the cache service tracks are reconciled here; the
                            // service-state check further down runs for tracked and untracked
                            // items alike.
                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // An entry marked keep keeps the flag only while caching is
                                // allowed and its file still exists; otherwise the flag is
                                // dropped.
                                if (cacheItem.keep) {
                                    // Drop the keep flag if the cached file isn't usable
                                    if (!(cacheAllowed && activity.isCachedFilePresent(cacheItem.filePath))) {
                                        activity.audioCacheService.setKeep(url, false);
                                        needUiRefresh = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
                                    // Downloaded but not kept
                                    if (cacheAllowed && activity.isCachedFilePresent(cacheItem.filePath)) {
                                        // An entry that was downloaded but not kept is promoted to
                                        // kept when caching is allowed and its file is present;
                                        // otherwise its state is reset to NONE. A redraw follows
                                        // either way.
                                        activity.audioCacheService.setKeep(url, true);
                                    } else {
                                        activity.audioCacheService.setState(url, CacheItem.CacheItemState.NONE);
                                    }
                                    needUiRefresh = true;
                                }
                                // With auto-download on, a QUEUED entry is queued again if it is
                                // downloadable and not a live stream. A PLAYING or STREAMING entry
                                // that is not the current item of this list is set to STOPPED.
                                CacheItem.CacheItemState state = cacheItem.state;
                                if (autoDownloadEnabled && state == CacheItem.CacheItemState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheItemState.PLAYING || state == CacheItem.CacheItemState.STREAMING)
                                        && (!playlistIsPlaying || !isCurrentItem)) {
                                    activity.audioCacheService.setState(url, CacheItem.CacheItemState.STOPPED);
                                    needUiRefresh = true;
                                }
                            }
                            // Check service to see if it says something different
                            // than the cache state.
                            if (playlistIsPlaying && isCurrentItem) {
                                // For the current item, the service's view overrides the cache: a
                                // playing track becomes STREAMING or PLAYING depending on
                                // isStreaming, and a paused one becomes PAUSED. setState is called
                                // even when the URL is untracked.
                                if (activity.audioService.isPlaying()) {
                                    CacheItem.CacheItemState netState =
                                            activity.audioService.isStreaming() ?
                                                    CacheItem.CacheItemState.STREAMING :
                                                    CacheItem.CacheItemState.PLAYING;
                                    activity.audioCacheService.setState(url, netState);
                                    needUiRefresh = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(url, CacheItem.CacheItemState.PAUSED);
                                    needUiRefresh = true;
                                }
                            }
                        } // item not null
                    } // next item in survey
                } else {
                    // Without an audio service there is no current item to compare against, so
                    // only the keep and downloaded flags are reconciled and play states are left
                    // as they are.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.keep) {
                                    if (cacheAllowed && activity.isCachedFilePresent(cacheItem.filePath)) {
                                        // continue skips the needUiRefresh assignment, so an entry
                                        // that did not change does not cause a redraw.
                                        continue;
                                    }
                                    activity.audioCacheService.setKeep(url, false);
                                } else {
                                    // See if it's downloaded but not kept.
                                    if (cacheItem.state != CacheItem.CacheItemState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheAllowed && activity.isCachedFilePresent(cacheItem.filePath)) {
                                        activity.audioCacheService.setKeep(url, true);
                                    } else {
                                        activity.audioCacheService.setState(url, CacheItem.CacheItemState.NONE);
                                    }
                                }
                                // Reached only after a keep flag or state was changed for this
                                // entry.
                                needUiRefresh = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // The result is a Boolean, which onPostExecute casts back.
            return new Boolean(needUiRefresh);
        }

        @Override
        protected final void onCancelled() {
            // Sorry, can't touch any UI elements in here.
        }

        /***
         * Code to execute in main thread.
         * @param result Always Boolean (TRUE to update UI).
         */
        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread. A cancelled task or a missing RecyclerView skips the redraw
            // even when entries changed.
            Boolean refresh = (Boolean)result;
            if (!isCancelled() && refresh && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    /**
     * Holds the latest sync task. The LOADED receiver cancels the previous task before replacing
     * it, and onStop cancels and clears it.
     */
    private CacheSyncTask cacheTask;

    private AudioCacheService audioCacheService;
    private LocalBroadcastManager localBroadcastManager;
    private AudioCacheApi cacheApi;
    private boolean cacheServiceBound;
    /**
     * On connection the cache service is pointed at audio_cache.dat, Audio315414_cache.dat is
     * loaded and merged into it, and a first sync runs; the LOADED broadcast later starts another
     * sync once the data is in.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((AudioServiceBinder)service).serviceReference.get();
            cacheServiceBound = true;
            // The file name set here must equal the one AudioCacheServiceReceiver compares
            // against, or no sync follows the load.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio315414_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio315414.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag and cacheApi are cleared; audioCacheService keeps its last
            // reference.
            cacheServiceBound = false;
            cacheApi = null;
        }
    };

    // True if the cached file exists on storage.
    private boolean isCachedFilePresent(String filePath) {
        // False for a null or empty path, or when no cache service is bound. Otherwise the stored
        // path, a full path in the cache dir, is tested for existence.
        return audioCacheService != null && filePath != null && filePath.length() > 0
                && new File(filePath).exists();
    }

    /**
     * Hands a playlist to the service while keeping the track the service is on. If the service's
     * list matches this.playlist, only the playback state is copied; if it is a different list
     * entirely, the method returns and the service is left as it is. Otherwise the current track
     * is carried over before the argument becomes the service's playlist and the error count is
     * reset.
     */
    private void attachPlaylistToService(Playlist playlist) {
        // If the service is running, assign the playlist to it.
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validateState();
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSameList(playlist)) {
                        // list changed to a different list entirely
                        return;
                    }
                    // same list - save current track info to the one we're assigning
                    int newTrackIndex = servicePlaylist.getCurrentIndex();
                    // Example: the service list's index is 2 and its item 2 is the service's
                    // current item, so 2 is reused. Otherwise the current item is looked up in the
                    // new list, first by indexOf and then by URI; a null item or no match gives
                    // -1, which isValidIndex rejects, leaving the new list's index as it was.
                    if (newTrackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(newTrackIndex), audioService.getCurrentItem())) {
                        AudioItem track = audioService.getCurrentItem();
                        if (track != null) {
                            newTrackIndex = playlist.indexOf(track);
                            if (newTrackIndex == -1) {
                                // alternative identification
                                newTrackIndex = playlist.indexOfUri(track.uri);
                            }
                        } else {
                            newTrackIndex = -1;
                        }
                    }
                    if (playlist.isValidIndex(newTrackIndex)) {
                        playlist.setCurrentIndex(newTrackIndex);
                    }
                }
                // The playback state is copied whenever the service has a list, including when
                // that list already matches this.playlist.
                playlist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(playlist);
            // Reset errors count because we may have a new playlist.
            audioService.errorCount = 0;
        }
    }


    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread; the track-info code uses it to open and remove dialogs.
     */
    private final Handler mainHandler = new Handler();

    // UI strings
    private String statusText;

    // Toast for showing messages
    private Toast errorToast = null;

    /**
     * The display rotation recorded in onCreate; -1 until it is read.
     */
    private int displayRotation = -1;

    // Flag set when the refresh animation should start once the menu item exists
    private boolean startProgressWhenReady;

    // Do we need a refresh action? (used while restoring)
    private boolean needRefreshAction;

    // Flag indicating if there is a "refresh" option for this activity.
    private boolean playlistExpandable;

    /**
     * savePlaybackState reads the first fully visible row from it, and refreshPlaylistView scrolls
     * back to that row through the listIndex preference.
     */
    protected LinearLayoutManager layoutManager;

    // Set while the activity is retaining its configuration instance.
    private boolean configRetained;

    /**
     * configRetained is set when the framework asks for a non-configuration instance and cleared
     * again in onPause.
     */
    @Override
	public Object onRetainCustomNonConfigurationInstance() {
        configRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

    /**
     * The menu item id carries the playlist position and the group id selects the action. A
     * position of -1 and unknown groups go to the superclass; every known group returns true even
     * when it did nothing, so the event is consumed.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                // Ringtone, notification and alarm follow the same path: without the
                // write-settings permission the system settings page is opened first and the
                // request resumes in onActivityResult; with it, the storage permission is checked
                // before setSound runs.
                case 1: {
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestSoundPermission(REQUEST_RINGTONE_PERMISSION, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_RINGTONE_PERMISSION, position);
                        }
                    }
                    return true;
                }
                case 2: {
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestSoundPermission(REQUEST_NOTIFICATION_PERMISSION, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_NOTIFICATION_PERMISSION, position);
                        }
                    }
                    return true;
                }
                case 3: {
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestSoundPermission(REQUEST_ALARM_PERMISSION, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_ALARM_PERMISSION, position);
                        }
                    }
                    return true;
                }
                // Shares the selected row as plain text through ACTION_SEND, using
                // describeNowPlaying for the text and the app name as the fallback when that text
                // is empty; a missing item or playlist shows an error toast and nothing is sent.
                case 4: {
                    if (shareMenuEnabled) {
                        String shareText = "";
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                shareText = describeNowPlaying(audioItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                            return true;
                        }
                    }
                    return true;
                }
                // Track info takes two dialog steps: the item is stored, dialog 3 shows a progress
                // spinner, and onPrepareDialog for dialog 3 starts the background lookup that
                // later opens dialog 2 through showTrackInfoDialog.
                case 6: {
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            gettingTrackInfoItem = trackItem;
                            // show "please wait" while getTrackInfo runs in background task
                            showDialog(3);
                        }
                    }
                    return true;
                }
                // Download and play: a PendingIntent for AudioService's PLAY action at this
                // position goes to the cache service with autoplay on. That intent also carries a
                // PendingIntent that loads Audio315414_playlist.json through the playlist manager,
                // along with the playlist id, the manager's action prefix and the title.
                case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // create unique request ID to prevent collisions
                            int requestId = RequestIdGenerator.nextId();
                            Playlist onBackgroundStopPlaylist = playlist;
                            String onBackgroundStopTitle = audioItem.title;
                            Intent intent = new Intent("com.bradator.garrysandhunewsongs.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.bradator.garrysandhunewsongs.extra.TRACK_INDEX", position);
                            intent.putExtra("com.bradator.garrysandhunewsongs.extra.PLAYER_TYPE", 0);
                            if (onBackgroundStopPlaylist != null) {
                                intent.putExtra("com.bradator.garrysandhunewsongs.extra.PLAYLIST_ID", onBackgroundStopPlaylist.playlistId);
                            }
                            intent.putExtra("com.bradator.garrysandhunewsongs.extra.PLAYLIST_MANAGER_PREFIX", Audio315414_PlaylistManager.getActionPrefix());
                            if (onBackgroundStopTitle != null && !onBackgroundStopTitle.isEmpty()) {
                                intent.putExtra("com.bradator.garrysandhunewsongs.extra.TITLE", onBackgroundStopTitle);
                            }
                            // Just in case we are unbound from the playlist manager,
                            // define the load intent.
                            Intent loadIntent = Audio315414_PlaylistManager.createLoadIntent(this, "Audio315414_playlist.json");
                            PendingIntent pendingLoadIntent = PendingIntent.getService(this, RequestIdGenerator.nextId(), loadIntent, 0);
                            intent.putExtra("com.bradator.garrysandhunewsongs.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestId, intent, 0);
                            if (pendingIntent != null) {
                                // With a bound cache service the download is requested directly;
                                // otherwise an explicit DOWNLOAD intent starts the cache service
                                // with the same URI, the autoplay flag and the play intent.
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.bradator.garrysandhunewsongs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.bradator.garrysandhunewsongs.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.bradator.garrysandhunewsongs.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.bradator.garrysandhunewsongs.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(downloadIntent);
                                }
                                analyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                    }
                    return true;
                }
                // Queues the row for download without playing it. The cache service either queues
                // it directly or is started with a DOWNLOAD intent whose AUTOPLAY flag is false;
                // live streams and non-downloadable items are skipped.
                case 12: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(audioItem.uri);
                            } else {
                                Intent downloadIntent = new Intent("com.bradator.garrysandhunewsongs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.bradator.garrysandhunewsongs.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.bradator.garrysandhunewsongs.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                            return true;
                        }
                    }
                    return true;
                }
                case 13: {
                    // Cancelling a download needs a bound cache service; without one the request
                    // is dropped and the event is still consumed.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }
                    return true;
                }
                case 14:
                // Both groups start playback of the row through playTrack, as a tap on the row
                // does.
                case 15: {
                    playTrack(position);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    return true;
                }
                case 16: {
                    // Pause option - only if it's the current track of this playlist
                    if (audioService != null && playlist != null) {
                        boolean isCurrentPlaylist = playlist.isSameList(audioService.getPlaylist());
                        if (isCurrentPlaylist && playlist.isCurrentIndex(position)) {
                            audioService.errorCount = 0;
                            audioService.setDisabledByError(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    return true;
                }
                case 17: {
                    // Stop option - only if it's the current track of this playlist
                    if (audioService != null && playlist != null) {
                        boolean isCurrentPlaylist = playlist.isSameList(audioService.getPlaylist());
                        if (isCurrentPlaylist && playlist.isCurrentIndex(position)) {
                            audioService.errorCount = 0;
                            audioService.setDisabledByError(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    return true;
                }
                case 18: {
                    // reset disabled error status
                    if (audioService != null && playlist != null) {
                        boolean updated = false;
                        if (playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.errorCount = 0;
                            audioService.setDisabledByError(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }
                            updated = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            updated = true;
                        }
                        // Update the display if necessary
                        if (updated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    return true;
                }
                case 19: {
                    // Deletes the row's cached copy, directly through the bound cache service or
                    // otherwise by starting the service with a DELETE intent.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audioItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.bradator.garrysandhunewsongs.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.bradator.garrysandhunewsongs.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                            return true;
                        }
                    }
                    return true;
                }
                default:
                    return super.onContextItemSelected(item);
            }
        }
        return super.onContextItemSelected(item);
    }

    /***
     * Called when the activity is first created.
     * @param savedInstanceState If the activity is being re-initialized after
     * previously being shut down then this Bundle contains the data it most
     * recently supplied in onSaveInstanceState(Bundle). Note: Otherwise it is null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be obtained here, because onStart, which runs after onCreate, registers every
        // receiver through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio315414_activity_title);

        // The music controls are inflated from a stub; if inflation yields no view, the stub is
        // hidden.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout instead of
            // taking one from the stub.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Delay setting the listeners until the views are inflated
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // The remaining transport buttons are not kept in fields; every one of them routes to
        // onClick, which branches on the view id.
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.stop);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Precondition: audio_main must contain R.id.recycler; unlike the buttons this view is
        // used without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        boolean showingTrackInfo_onStart = false;
        boolean haveGettingTrackInfoItem = false;

        // Restores the track-info dialog state, the status line and the refresh flags written by
        // onSaveInstanceState; a restored status is shown at once through setTrackTitle.
        if (savedInstanceState != null) {
            // The keys must match the ones we use in onSaveInstanceState().
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo_onStart = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            haveGettingTrackInfoItem = (gettingTrackInfoItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Here we handle passed-in intent parameters.
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, meaning no autoplay.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        startPlaybackPending = false;

        // While the playlist manager is busy loading, its result will arrive by broadcast, so no
        // new load or build is started here.
        if (!Audio315414_PlaylistManager.isBusyLoading(this)) {
            // Check saved list status.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio315414_track_types, R.array.Audio315414_track_files);
            if (!playlistExpandable) {
                // We don't need to load the playlist - just create it.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.folder = "Audio315414/playlist_795942_679314_315414";
                builder = builder.fromResources(this, R.array.Audio315414_track_files, R.array.Audio315414_track_titles, R.array.Audio315414_track_descriptions, R.array.Audio315414_track_types);
                builder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
                builder.shuffleMode = getShuffleModeSetting();
                builder.repeatMode = getRepeatModeSetting();
                // expandPlaylist sets the same folder, expand policy and id, so a list built here
                // and one produced by expanding carry the same identity fields.
                builder.playlistId = getClass().getName();     // fully-qualified class name of this activity
                playlist = builder.build();
                refreshPlaylistView();
            } else {
                needRefreshAction = playlistExpandable;
                // If the track info was showing, don't let the saved list expire.
                loadPlaylist(showingTrackInfo_onStart || haveGettingTrackInfoItem ? 0 : 86400000L);
            }
        } else {
            // When a load is already running, a fresh start recomputes whether the list is
            // expandable, and the refresh spinner is requested if the manager is expanding; it
            // appears once the options menu exists.
            if (savedInstanceState == null) {
                needRefreshAction =
                        playlistExpandable =
                                Playlist.isExpandable(this, R.array.Audio315414_track_types, R.array.Audio315414_track_files);
            }
            if (Audio315414_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Set the volume control default to music
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The content ad is placed in contentAdLayout; onDelayedAdLoad places it again when an ad
        // arrives later.
        AdHelper.showContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The rotation is read from the default display, which may be null.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means no toolbar text colour is known yet, so the colours are derived from the
        // toolbar theme.
        applyThemeColor(-1);
    }

    /**
     * iconColor comes from textColor, or from the toolbar theme's primary text colour when
     * textColor is -1. iconTint is the theme's secondary text colour, with iconColor passed along,
     * or iconColor itself when there is no toolbar theme. Transport buttons and time labels use
     * iconColor; the shuffle and repeat indicators use iconTint.
     */
    private void applyThemeColor(int textColor) {
        if (textColor == -1) {
            int toolbarTheme = ThemeUtils.getResourceIdFromAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                iconColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
            }
        } else {
            iconColor = textColor;
        }
        iconTint = iconColor;
        int toolbarTheme = ThemeUtils.getResourceIdFromAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            iconTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme), iconColor);
        }
        ImageView controlIcon = (ImageView)findViewById(R.id.play);
        if (controlIcon != null) {
            controlIcon.setColorFilter(iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        controlIcon = (ImageView)findViewById(R.id.pause);
        if (controlIcon != null) {
            controlIcon.setColorFilter(iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView trackLabel = (TextView)findViewById(R.id.track_title);
        if (trackLabel != null) {
            trackLabel.setTextColor(iconColor);
        }
        TextView trackTime = (TextView)findViewById(R.id.time_current);
        if (trackTime != null) {
            trackTime.setTextColor(iconColor);
        }
        controlIcon = (ImageView)findViewById(R.id.prev);
        if (controlIcon != null) {
            controlIcon.setColorFilter(iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        controlIcon = (ImageView)findViewById(R.id.next);
        if (controlIcon != null) {
            controlIcon.setColorFilter(iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        controlIcon = (ImageView)findViewById(R.id.indicator_shuffle);
        if (controlIcon != null) {
            controlIcon.setColorFilter(iconTint, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        controlIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (controlIcon != null) {
            controlIcon.setColorFilter(iconTint, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView trackTotalTime = (TextView)findViewById(R.id.time_total);
        if (trackTotalTime != null) {
            trackTotalTime.setTextColor(iconColor);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The content ad is shown again once the delayed ad has loaded.
        AdHelper.showContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // The track-info task is cancelled and the pending item dropped, so a late callback has
        // nothing to show; audioService is cleared because the binding already ended in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The dialog's scroll offset is saved only while the info dialog is showing; onCreate
        // reads it back with a default of 0.
        super.onSaveInstanceState(outState);
		// Save anything that would not be properly restored by a restart.
        if (gettingTrackInfoItem != null) {
               outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    ///////////////////////////////////////////
    //

    private void setTrackTitle(String newTitle) {
        // statusText is stored even when the title view is missing, so it reaches
        // onSaveInstanceState and the comparisons with the no-track text elsewhere.
        statusText = newTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(newTitle);
        }
    }

    private SharedPreferences getAudioPrefs() {
        // Shuffle and repeat settings live in this named preferences file rather than in
        // getPreferences, which holds only this activity's list position and playback state.
        return getSharedPreferences("com.bradator.garrysandhunewsongs.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Reads the REPEAT_MODE name from the audio preferences, defaulting to OFF, and parses it with
     * valueOf. Only when no mode results does it fall back to the playlist's mode, then the
     * service's, then OFF.
     */
    private Playlist.RepeatMode getRepeatModeSetting() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            String ordinal = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(ordinal);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same lookup as the repeat mode, using PLAYLIST_MODE with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleModeSetting() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            String ordinal = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(ordinal);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Applies the mode to the activity's list and to the service's list, shuffling each when
     * shuffle is switched on, then updates the icon, stores the mode and shows the toast. The
     * service's list is not shuffled again when it already has the same order as ours, as when
     * both are the same object that was just shuffled.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist currentPlaylist = null;
        if (audioService != null) {
            currentPlaylist = audioService.getPlaylist();
        }
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Don't re-shuffle the list if it's the same one
                if (playlist == null || !currentPlaylist.hasSameOrder(playlist)) {
                    currentPlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editableSettings = prefs.edit();
            if (editableSettings != null) {
                editableSettings.putString("PLAYLIST_MODE", mode.name());
                editableSettings.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * SHUFFLE colours the current icon with iconColor; every other mode resets the shuffle
     * drawable and dims it with iconTint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(iconTint, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(iconTint, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Unlike shuffle, the repeat mode is passed to the service through setRepeatMode and set on
     * the activity's list only, then stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editableSettings = prefs.edit();
            if (editableSettings != null) {
                editableSettings.putString("REPEAT_MODE", mode.name());
                editableSettings.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * OFF shows the plain repeat icon dimmed; ONE_TRACK shows the repeat-one icon in iconColor;
     * ALL_TRACKS shows the plain icon in iconColor, the second setColorFilter call replacing the
     * first.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (mode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(iconTint, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.getColorFromAttr(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(iconTint, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; a back press
     * or a touch outside the dialog goes to cancelListener.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
        dialogBuilder.setMessage(msg).
                setPositiveButton(android.R.string.ok, listener).
                setNegativeButton(android.R.string.cancel, listener).
                setOnCancelListener(cancelListener).
                create().show();
    }

    /**
     * The request code and playlist position of a sound request waiting for a permission answer;
     * -1 means none. Both are reset once the request is carried out or refused.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionArg = -1;

    /**
     * Return true if we're currently playing this playlist.
     */
    private boolean isPlayingThisPlaylist() {
        // Compares list identity with isSameList, so the service may hold a different Playlist
        // object for the same list and still count.
        return audioService != null && playlist != null && playlist.isSameList(audioService.getPlaylist());
    }

    // Start playing the given track of this playlist.
    private void playTrack(int position) {
        // The index is set on the activity's list first. Playback starts only if the adapter has
        // an item at that position and the service exists; the service then takes the activity's
        // list, its error state is reset, and the play action is sent with the index.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioPlaylistAdapter adapter = (AudioPlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(position) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setDisabledByError(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.bradator.garrysandhunewsongs.extra.TRACK_INDEX", position);
            startService(intent);
            // Nulled so the next setTrackTitle looks the view up again.
            trackTitleView = null;
            // If the service is not bound yet, the same play intent is used to bind;
            // updatePlayerUi then runs from onServiceConnected instead of here.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayerUi();
        }
    }

    // Attach the playlist to the list view and restore the scroll position.
    private void refreshPlaylistView() {
        // The adapter is created on first use and only given the new playlist on later calls; the
        // scroll position stored by savePlaybackState is restored afterwards.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioPlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio315414));
        } else {
            AudioPlaylistAdapter adapter = (AudioPlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Autoplay happens only if the service is stopped, or is paused on another list, because
        // && binds tighter than ||. Example: the service is paused on this list and autoPlayTrack
        // is 3, so nothing plays and autoPlayTrack becomes -1.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSameList(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without autoplay, a pending start plays track 0 under the same condition; when
                // nothing is pending the method returns early and startPlaybackPending stays
                // false.
                if (!startPlaybackPending) {
                    return;
                }
                boolean sameList = playlist.isSameList(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrack(0);
                }
            }
            startPlaybackPending = false;
        }
    }

    // Update the seek bar, times, title and buttons from the service state.
    private void updatePlayerUi() {
        // The seek bar is looked up on each call, and nothing is updated without it. When the
        // service is absent or not on this list, every control is reset to 0:00, a disabled seek
        // bar and the no-track title.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    // Update the selected state
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    // The max is set from the duration before the progress, because a SeekBar
                    // clamps its progress to the current max.
                    seekBar.setMax(audioService.getDuration());
                    // The now-playing text replaces the title only when no title or the no-track
                    // text is shown, so an error message set by a broadcast stays visible.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormat.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");
                    // Keep the seek bar updating while playing
                    if (audioService.isPlaying()) {
                        // Each call posts another progressUpdater run, which keeps repeating only
                        // while the service plays.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on every call. A user drag seeks only while the service
                // is on this list, but the time label follows the drag whenever the service
                // exists.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (Audio315414.this.audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    Audio315414.this.audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormat.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only when playing and the service is on this list; otherwise the
        // play button shows. Example: another list is playing, so this screen shows the play
        // button.
        isPlaying &= isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void resetSeekBar() {
        // The seek bar is looked up lazily because onStop clears the field.
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /***
     * Start blinking the current time to show the paused state.
     */
    private void startBlinking() {
        // The blinker runs the label-toggling runnable declared with it.
        if (blinker != null) {
            blinker.start();
        }
    }

    /***
     * Stop the blinking timer caused by the pause feature.
     */
    private void stopBlinking() {
        if (blinker != null) {
            // Stopping also makes the label visible again, in case the last tick left it hidden.
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onPause() {
        // The list position and playback state are saved on every pause, and configRetained is
        // cleared.
        super.onPause();
        savePlaybackState();
        configRetained = false;
    }

    /**
     * Stores the first fully visible row as listIndex, using 0 when no row is fully visible, and
     * also the playlist's playback state name and current index, in this activity's own
     * preferences.
     */
    private void savePlaybackState() {
        // Save the position
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editableSettings = prefs.edit();
                if (editableSettings != null) {
                    editableSettings.putInt("listIndex", position);
                    if (playlist != null) {
                        editableSettings.putString("playerState", playlist.playbackState.name());
                        editableSettings.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editableSettings.commit();
                }
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For expandable lists a restart refreshes the data: if the manager last expanded the list
        // it is expanded again, and if it last saved the list the file is reloaded with the same
        // age limit onCreate uses.
        if (playlistExpandable) {
            AdHelper.resetContentAd();
            PlaylistStatus status = Audio315414_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
	}

    @Override
    protected void onResume() {
        super.onResume();
    }

    // These fields are used to save and restore the track info state on rotation.

    boolean showingTrackInfo;
    /**
     * Scroll offset of the info dialog, saved in onSaveInstanceState and applied again by
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * These strings hold what setTrackInfoFields computed, so onPrepareDialog can fill the dialog
     * again after a rotation without a new lookup.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Set when dialog 2 is created; onPrepareDialog and onSaveInstanceState read its child views.
     */
    private View trackInfoView;
    // Track info state
    AudioItem gettingTrackInfoItem;
    /**
     * The running lookup task; cleared when the info dialog opens or the progress dialog is
     * cancelled.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a stream URI by isNewBadHtml, and saved and restored with the instance state.
     */
    volatile String lastBadHtml;
    /**
     * Album, artist and year are cleared and the description comes from the item. For a stream
     * with info, the server title follows the item title after a blank line, and the status block
     * lists the online state, listeners, peak, maximum and bitrate, one per line. Example: title
     * 'Radio' with server title 'Live' gives 'Radio', a blank line, then 'Live'.
     */
    private void setTrackInfoFields(AudioItem currentItem, StreamInfo streamInfo) {
        String shoutcast = "";
        if (streamInfo != null && streamInfo != StreamInfo.empty()) {
            String newline = System.getProperty("line.separator");
            // Append the server title to the item's title if there is one.
            trackInfoTitle = streamInfo.getServerTitle().length() > 0 ?
                    currentItem.title + newline + newline + streamInfo.getServerTitle() : currentItem.title;
            // A non-zero serverStatus reads as online; zero reads as offline.
            shoutcast = getString(streamInfo.serverStatus != 0 ?
                    R.string.metadata_status_online :
                    R.string.metadata_status_offline);
            shoutcast += newline + getString(R.string.metadata_current_listeners,
                    streamInfo.currentListeners, streamInfo.uniqueListeners);
            shoutcast += newline + getString(R.string.metadata_peak_listeners,
                    streamInfo.peakListeners);
            shoutcast += newline + getString(R.string.metadata_max_listeners,
                    streamInfo.maxListeners);
            shoutcast += newline + getString(R.string.metadata_bitrate,
                    streamInfo.bitrate);
        } else {
            trackInfoTitle = currentItem.title;
        }
        trackInfoAlbum = "";
        trackInfoArtist = "";
        trackInfoYear = "";
        trackInfoShoutcast = shoutcast;
        trackInfoDescription = currentItem.description;
    }

    /**
     * Lookup callbacks call this, so the dialog work is posted to mainHandler to run on the UI
     * thread: the progress dialog 3 is removed, the fields are filled, the scroll is reset and
     * dialog 2 is shown.
     */
    void showTrackInfoDialog(AudioItem currentItem, StreamInfo streamInfo) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfoFields(currentItem, streamInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(currentItem.uri);
                }
            });
        }
    }

    /**
     * True when the URI is non-null and differs from lastBadHtml; onPrepareDialog uses it to skip
     * the network lookup for the URI stored there.
     */
    private boolean isNewBadHtml(String newHtml) {
        return (newHtml != null && !newHtml.equals(lastBadHtml));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Managed dialogs: 2 is the track info view and 3 an indeterminate progress dialog shown
        // while the info is fetched.
        switch (id) {
            case 2:
                // Construct the view that will be in the dialog
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).
                        setTitle(R.string.audio_context_menu_track_info).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Both ways of closing the info dialog clear showingTrackInfo, so
                                // onSaveInstanceState and onPrepareDialog stop treating it as
                                // open.
                                Audio315414.this.showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                Audio315414.this.showingTrackInfo = false;
                            }
                        }).
                        create();
                return dialog;
            case 3:
                ProgressDialog progDlg = new ProgressDialog(this);
                progDlg.setMessage(getString(R.string.getting_track_info));
                progDlg.setIndeterminate(true);
                progDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the spinner cancels the lookup and removes dialog 3, so the
                        // next showDialog(3) builds it afresh.
                        if (Audio315414.this.trackInfoTask != null) {
                            Audio315414.this.trackInfoTask.cancel(true);
                            Audio315414.this.trackInfoTask = null;
                            Audio315414.this.gettingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progDlg;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dlg) {
        super.onPrepareDialog(id, dlg);
        // onPrepareDialog runs on every showDialog, so case 3 starts a fresh lookup each time the
        // spinner is shown, and case 2 fills the info view from the stored fields.
        switch (id) {
            case 2:
                // Each section, namely artist, album, year, stream status and description, is
                // shown with its heading and divider only when its text is non-empty; otherwise
                // all three views are set to GONE.
                if (showingTrackInfo && trackInfoView != null) {
                    View heading, line;
                    TextView txt;
                    txt = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (txt != null) {
                        // An empty or null title is replaced by the track_has_no_title string.
                        txt.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    txt = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (txt != null) {
                            txt.setText(trackInfoArtist);
                            txt.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (txt != null) {
                            txt.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    txt = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (txt != null) {
                            txt.setText(trackInfoAlbum);
                            txt.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (txt != null) {
                            txt.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    txt = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (txt != null) {
                            txt.setText(trackInfoYear);
                            txt.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (txt != null) {
                            txt.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    txt = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (txt != null) {
                            txt.setText(trackInfoShoutcast);
                            txt.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (txt != null) {
                            txt.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    txt = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (txt != null) {
                            txt.setText(trackInfoDescription);
                            txt.setVisibility(View.VISIBLE);
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The restored offset is applied in a posted runnable so that it
                                // runs after the pending layout of the new text.
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, Audio315414.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (txt != null) {
                            txt.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // Start the "get track info" task for the selected item.
                if (gettingTrackInfoItem != null) {
                    // Live streams fetch the server status with ShoutcastStatusTask unless the URI
                    // equals lastBadHtml, in which case the dialog opens at once with empty info.
                    // Other items read their tags: assets through AssetTrackInfoTask on an opened
                    // file descriptor, and everything else through LocalMetadataTask on the URI.
                    final AudioItem currentItem = gettingTrackInfoItem;
                    if (currentItem.type.isLiveStream()) {
                        if (!isNewBadHtml(currentItem.uri)) {
                            showTrackInfoDialog(currentItem, StreamInfo.empty());
                            break;
                        }
                        gettingTrackInfoItem = currentItem;
                        TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
                            @Override
                            public void onTrackInfo(StreamInfo info) {
                                Audio315414.this.showTrackInfoDialog(currentItem, info);
                            }
                        };
                        ShoutcastStatusTask task = new ShoutcastStatusTask(callback);
                        task.listener = new Audio315414DownloadListener(this, currentItem);
                        trackInfoTask = task;
                        task.execute(new String[]{currentItem.uri});
                    } else {
                        gettingTrackInfoItem = currentItem;
                        TrackInfoTask.Callback callback = new Audio315414TrackInfoCallback(this, currentItem);
                        if (currentItem.isAsset()) {
                            // Read the tag data from the asset's file descriptor.
                            AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                            trackInfoTask = task;
                            try {
                                String path = currentItem.uri;
                                String folder = playlist.folder;
                                // Asset paths are relative to the playlist folder. Example: folder
                                // 'Audio315414/playlist_795942_679314_315414' and URI 'track.mp3'
                                // give 'Audio315414/playlist_795942_679314_315414/track.mp3'; an
                                // empty folder leaves the URI as it is.
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                // If the asset cannot be opened, the info dialog still opens with
                                // the item's own title and description.
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackInfoItem = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Audio315414.this.showTrackInfoDialog(currentItem, StreamInfo.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            LocalMetadataTask task = new LocalMetadataTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{currentItem.uri});
                        }
                    }
                } else {
                    // With no item to look up, the progress dialog is simply removed.
                    if (mainHandler != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    protected void onStart() {
        // Binds both services, registers each of the four receivers once, using a null field to
        // mean not registered, and refreshes the player UI; onStop undoes each step.
        super.onStart();

	    playerType = PodcastPreferences.getPlayerType(this);

        // Bind to audio service if we need to
        if (!serviceBound && !serviceBindRequested) {
            // The flag stays true until onStop, so another onStart before the connection arrives
            // does not bind a second time.
            serviceBindRequested = true;
            Intent intent = new Intent("com.bradator.garrysandhunewsongs.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.bradator.garrysandhunewsongs.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache connection is bound on every start and unbound in every onStop, which keeps
        // the two calls paired.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Register receiver for broadcasts from audio service
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.bradator.garrysandhunewsongs.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.bradator.garrysandhunewsongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.bradator.garrysandhunewsongs.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.bradator.garrysandhunewsongs.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.bradator.garrysandhunewsongs.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Register receiver for broadcasts from audio cache service
        if (audioCacheServiceReceiver == null) {
            // Only the cache service's LOADED action is received; AudioCacheServiceReceiver then
            // checks the file name.
            IntentFilter intentFilter = new IntentFilter("com.bradator.garrysandhunewsongs.AudioCache.broadcast.LOADED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
        }

        // Register receiver for broadcasts from set ringtone service
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.bradator.garrysandhunewsongs.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.bradator.garrysandhunewsongs.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // Register receiver for broadcasts from playlist manager
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.bradator.garrysandhunewsongs.Audio315414.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.bradator.garrysandhunewsongs.Audio315414.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.bradator.garrysandhunewsongs.Audio315414.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.bradator.garrysandhunewsongs.Audio315414.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.bradator.garrysandhunewsongs.Audio315414.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Before the service connects this shows the reset state; onServiceConnected fills in the
        // real values.
        updatePlayerUi();
    }

	@Override
    protected void onStop() {
        super.onStop();
        // An expandable list is saved unless a save is already running. The sync task is then
        // cancelled, both services are unbound and every receiver is unregistered, and each field
        // is cleared so that onStart can repeat the setup.
        if (playlistExpandable && !Audio315414_PlaylistManager.isBusySaving(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        unbindService(cacheConnection);
		// Unbind from it and unregister receivers
		if (serviceBound || serviceBindRequested) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // These cached views are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    private PlayerType playerType = PlayerType.STREAM;

    private static String analyticsEventName() {
        // Returns 'audio_event'.
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio315414_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // A colour of -1 means no swatch: the controls keep their background, but the icon colours
        // are still updated from textColor.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(textColor);
    }

    @Override
    public void onItemClick(int position) {
        // change the track
        if (position < 0) {
            // Negative positions are ignored, so only real rows start playback.
            return;
        }
        playTrack(position);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

	/***
     * We define context menu options here that display in the playlist.
     * @param menu
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Set the header and create the menu items.
        // Each menu group is handled by the corresponding case in onContextItemSelected().
        if (playlist != null && playlist.isValidIndex(position)) {
            // Each menu item uses the playlist position as its item id and its action as the group
            // id, which onContextItemSelected reads back.
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only when hasPhoneService reports a phone radio.
            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            // Play makes the activity's list the service's and sends its current index, or 0
            // without a playlist. Previous and next go through the service when it is playing this
            // list; otherwise only the activity's list index moves and the rows are redrawn
            // without starting playback.
            Intent audioIntent = null;
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    audioIntent.putExtra("com.bradator.garrysandhunewsongs.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    audioIntent.putExtra("com.bradator.garrysandhunewsongs.extra.PLAYER_TYPE", 0);
                    startService(audioIntent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    audioIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(audioIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(audioIntent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    audioIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(audioIntent);
                } else if (playlist != null) {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    audioIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(audioIntent);
                } else if (playlist != null) {
                    playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // switch the mode
                if (getShuffleModeSetting() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // switch the mode
                Playlist.RepeatMode mode = getRepeatModeSetting();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /***
     * Create the options menu.
     * @param menu Menu to create items in.
     * @return
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Share is shown as an action or removed. The refresh item is kept only when
        // needRefreshAction is set, and a spinner requested earlier through startProgressWhenReady
        // starts now that refreshItem exists.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareOptionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            // Start the progress indicator, now that we have the UI to do it
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, /*hasContextual=*/false);
    }

    /***
     * Called right before the menu is displayed. This lets us adjust menu items
     * according to the current state.
     * @param menu
     * @return
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The checked radio entries in the shuffle and repeat submenus follow the stored settings
        // each time the menu opens.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int id = getShuffleModeSetting() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem currentModeItem = subMenu.findItem(id);
                if (currentModeItem != null) {
                    currentModeItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatModeSetting();
                int id;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                MenuItem currentModeItem = subMenu.findItem(id);
                if (currentModeItem != null) {
                    currentModeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        // The shuffle cases leave handled false, so after the mode changes the item is also passed
        // to the superclass and its result is returned.
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh: {
                // The list position is saved before the expand replaces the list, so
                // refreshPlaylistView can scroll back to it.
                savePlaybackState();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.share: {
                String shareText = "";
                // With a loaded track, the text is the listening_to string with the now-playing
                // text, followed by the URI for shareable items. Otherwise the playlist's current
                // item is described, and the app name is the last fallback.
                if (audioService != null && audioService.isTrackLoaded()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 &&
                            !nowPlayingText.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    boolean isStream = audioItem != null && audioItem.hasShareableUri();
                    if (isStream) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = describeNowPlaying(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            default:
                break;
		}
        if (!handled) {
		    if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        }
        return true;
	}

	///////////////////////////////////////////
	// Miscellaneous UI

    private void showToast(String msgText) {
        // One Toast is reused, so a new message replaces the text of the toast already showing
        // instead of queueing another.
        if (msgText != null && msgText.length() > 0) {
            if (errorToast == null) {
                errorToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (errorToast != null) {
                errorToast.setText(msgText);
                errorToast.show();
            }
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Parent navigation is decided by the shared helper for the 'material' style.
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private void expandPlaylist() {
        // Publishes a playlist built without the resource arrays as the manager's current list,
        // then asks the manager service to fill it from the arrays and save the result to
        // Audio315414_playlist.json; the outcome arrives as PLAYLIST_EXPANDED or ERROR, and the
        // spinner starts meanwhile.
        Intent expandIntent = new Intent("com.bradator.garrysandhunewsongs.Audio315414.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio315414_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        // These need to match what appears in onCreate().
        builder.folder = "Audio315414/playlist_795942_679314_315414";
        builder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        builder.shuffleMode = getShuffleModeSetting();
        builder.repeatMode = getRepeatModeSetting();
        builder.playlistId = getClass().getName();     // fully-qualified class name of this activity
        Playlist currentPlaylist = builder.build();
        Audio315414_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        // These need to match what appears in onCreate().
        expandIntent.putExtra("com.bradator.garrysandhunewsongs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio315414_track_files);
        expandIntent.putExtra("com.bradator.garrysandhunewsongs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio315414_track_titles);
        expandIntent.putExtra("com.bradator.garrysandhunewsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio315414_track_descriptions);
        expandIntent.putExtra("com.bradator.garrysandhunewsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio315414_track_types);
        expandIntent.putExtra("com.bradator.garrysandhunewsongs.PlaylistManager.extra.FILENAME", "Audio315414_playlist.json");
        expandIntent.putExtra("com.bradator.garrysandhunewsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    private void startRefreshAnimation() {
        // If the menu does not exist yet, the request is remembered in startProgressWhenReady and
        // onCreateOptionsMenu starts the animation.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        // Stop the progress indicator if we have the UI
        if (refreshItem != null) {
            // The pending flag is cleared even without a menu item, so a later onCreateOptionsMenu
            // does not start a spinner that is no longer wanted.
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    private void loadPlaylist(long maxAge) {
        // The manager answers with PLAYLIST_LOADED, PLAYLIST_NOT_LOADED, which leads to an expand,
        // or ERROR.
        Intent loadIntent = new Intent("com.bradator.garrysandhunewsongs.Audio315414.PlaylistManager.action.LOAD", null, this, Audio315414_PlaylistManager.class);
        loadIntent.putExtra("com.bradator.garrysandhunewsongs.PlaylistManager.extra.FILENAME", "Audio315414_playlist.json");
        loadIntent.putExtra("com.bradator.garrysandhunewsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    private void savePlaylist() {
        // The list reaches the manager through its static current playlist, so setCurrentPlaylist
        // must be called before the SAVE intent is started.
        Intent saveIntent = new Intent("com.bradator.garrysandhunewsongs.Audio315414.PlaylistManager.action.SAVE", null, this, Audio315414_PlaylistManager.class);
        saveIntent.putExtra("com.bradator.garrysandhunewsongs.PlaylistManager.extra.FILENAME", "Audio315414_playlist.json");
        Audio315414_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    @Override
    protected void onUserLeaveHint() {
        // Keep playing when the user leaves the activity.
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // On return from the write-settings page, a request that is now permitted continues to the
        // storage-permission check; if the permission is still missing, the request is dropped.
        // Other request codes go only to the superclass.
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                // capture write-settings permission status
                if (canWriteSettings()) {
                    if (pendingPermissionRequest != -1 && pendingPermissionArg != -1) {
                        requestSoundPermission(pendingPermissionRequest, pendingPermissionArg);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingPermissionArg = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Each sound request maps to a RingtoneManager type, and a denial does nothing visible.
        // The pending request is cleared in every case, including the default.
        switch (requestCode) {
            case REQUEST_RINGTONE_PERMISSION:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingPermissionArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION_PERMISSION:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingPermissionArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM_PERMISSION:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingPermissionArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionArg = -1;
    }

    private void requestSoundPermission(int requestCode, int position) {
        // Save the request so it can be resumed after the user answers.
        pendingPermissionRequest = requestCode;
        pendingPermissionArg = position;

        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.

                String msg = getString(R.string.file_save_permission_request);
                // The positive button requests the permission with the stored request code; any
                // other button clears the pending request.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio315414.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionArg = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionArg = -1;
                    }
                };
                showConfirmDialog(msg, listener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission has already been granted
            switch (requestCode) {
                case REQUEST_RINGTONE_PERMISSION:
                    setSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION_PERMISSION:
                    setSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM_PERMISSION:
                    setSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // With the permission already granted, the sound is set at once and nothing remains
            // pending.
            pendingPermissionRequest = -1;
            pendingPermissionArg = -1;
        }
    }

    private boolean canWriteSettings() {
        // Before API 23 there is no runtime write-settings check, so true is returned.
        boolean canWriteThem = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteThem = Settings.System.canWrite(this);
        }
        return canWriteThem;
    }

    private boolean hasPhoneService() {
        // Defaults to true when no TelephonyManager is available.
        boolean hasPhone = true;
        // Get the telephony manager
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            // PHONE_TYPE_NONE means the device can't make calls
            hasPhone = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasPhone;
    }

    private void requestWriteSettingsPermission(int requestCode, int position) {
        // Save the request so it can be resumed in onActivityResult().
        pendingPermissionRequest = requestCode;
        pendingPermissionArg = position;

        String msg = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the system write-settings page for this package; the answer
                        // returns through onActivityResult with REQUEST_WRITE_SETTINGS.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.bradator.garrysandhunewsongs"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionArg = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionArg = -1;
            }
        };
        showConfirmDialog(msg, listener, cancelListener);
    }

    private void setSound(int paramPosition, int paramRingtoneType) {
        // Checks in order that external storage is mounted, that a playlist exists, that the row
        // is valid, that the item is not a live stream, and that a ringtone has a phone radio,
        // showing a toast for each failure; then SetRingtoneService receives the item, the folder
        // and the type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(paramPosition) ? playlist.getItem(paramPosition) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Can't set a live stream as a sound
                        Toast.makeText(
                                Audio315414.this,
                                getString(R.string.unable_to_set_live_stream,
                                ringtoneTypeLabel(paramRingtoneType)),
                                Toast.LENGTH_LONG
                        ).show();
                    } else {
                        if (!hasPhoneService() && paramRingtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG
                        ).show();
                        } else {
                            Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                            serviceIntent.putExtra("com.bradator.garrysandhunewsongs.SetRingtoneService.AUDIO_ITEM", item);
                            serviceIntent.putExtra("com.bradator.garrysandhunewsongs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            serviceIntent.putExtra("com.bradator.garrysandhunewsongs.SetRingtoneService.RINGTONE_TYPE", paramRingtoneType);
                            startService(serviceIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, ringtoneTypeLabel(paramRingtoneType)),
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * Only the ringtone, notification and alarm types used by this activity are accepted; any
     * other type throws IllegalArgumentException.
     */
    private String ringtoneTypeLabel(int type) {
        int defaultLabelId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                defaultLabelId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                defaultLabelId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                defaultLabelId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(defaultLabelId);
    }

    /**
     * Builds 'title (album, artist, year)' with missing parts left out, appends the URI for
     * shareable items and wraps the result in listening_to. Example: title 'Song', artist 'Band',
     * year '1999' and no album give 'Song (Band, 1999)'. Without a title the URI alone is used,
     * and with neither the description is empty.
     */
    private String describeNowPlaying(AudioItem audioItem) {
        String description = "";
        if (audioItem != null) {
            String nowPlayingText = audioItem.title;
            if (nowPlayingText != null && nowPlayingText.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlayingText += " (";
                    if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasArtist) {
                            nowPlayingText += ", " + artist;
                        }
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else {
                        if (hasYear) {
                            nowPlayingText += year;
                        }
                    }
                    nowPlayingText += ")";
                }
                if (audioItem.hasShareableUri()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += audioItem.uri;
                }
                description = nowPlayingText;
            } else {
                // if we don't have a title, just show the URL
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    description = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

	///////////////////////////////////////////
	//

    private static final int REQUEST_RINGTONE_PERMISSION = 1;
    private static final int REQUEST_NOTIFICATION_PERMISSION = 2;
    private static final int REQUEST_ALARM_PERMISSION = 3;
    /**
     * The first three are permission request codes that also serve as pendingPermissionRequest
     * values; REQUEST_WRITE_SETTINGS is the activity-result code for the settings page.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
}
