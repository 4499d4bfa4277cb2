/*
 * Runs an audio playlist screen: a list of tracks above a player bar whose playback is carried out
 * by a bound AudioService, with a bound AudioCacheService tracking downloaded copies. The playlist
 * is built from resource arrays in onCreate or, when it needs expanding, loaded or expanded by
 * Audio315653_PlaylistManager and delivered back as a local broadcast, after which the adapter
 * shows it and the service receives it. onStart binds both services and registers four local
 * receivers; onStop saves an expandable list unless the manager is busy, then unbinds the services
 * and unregisters the receivers. Player state comes back through AudioServiceReceiver and a
 * one-second position poll. Row context menus lead to setting a ringtone behind two permission
 * steps, sharing, cache actions and a track-info dialog fetched in the background. Shuffle and
 * repeat modes live in a shared preferences file and are mirrored into both the local and the
 * service playlist.
 */
package com.bradator.garrysandhunewsongs;

import android.Manifest;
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
import android.graphics.PorterDuff;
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
 * The activity is its own click listener for the player bar buttons and the adapter's listener for
 * row taps and row context menus. onItemClick, onCreateItemContextMenu and onContextItemSelected
 * form the per-row action path: a menu item's group id names the action and its item id carries
 * the row index.
 */
public class Audio315653 extends AndromoActivity
        implements View.OnClickListener, AudioPlaylistAdapter.ItemClickListener, AudioPlaylistAdapter.ContextMenuListener {
    private static boolean sEnabled = true;
    /**
     * Static, so all instances share one helper; it is read only by isParentReachable.
     */
    private static AndromoActivity.ParentHelper parentChecker = new AndromoActivity.ParentHelper();
    /**
     * Background color from onToolbarSwatchReady, applied to the music controls bar; it stays
     * unset until a swatch other than -1 arrives.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle. It is kept even when the title view is missing, so
     * onSaveInstanceState can store it as "StatusText". Several paths compare it with
     * R.string.no_track to decide whether a new title may overwrite it.
     */
    private String currentTitle;
    /**
     * Set from the binder in serviceConnection and cleared only in onDestroy. After onStop
     * unbinds, it can still point at the last connected service, so every use checks it for null
     * first.
     */
    private AudioService audioService;
    /**
     * Each receiver field is non-null exactly while that receiver is registered. onStart registers
     * a receiver only when its field is null, and onStop unregisters it and nulls the field, so
     * registrations do not double across start and stop cycles.
     */
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    /**
     * Bound in onStart. CacheSyncTask and the cache context-menu actions call it directly when it
     * is set; when it is null, the actions start AudioCacheService with an intent instead.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * At most one sync runs at a time. The LOADED broadcast cancels the old task and replaces it,
     * and onStop cancels the task and drops it.
     */
    private CacheSyncTask cacheTask;
    /**
     * Root view of dialog 2, inflated in onCreateDialog. onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * trackInfoScrollY and the trackInfo strings hold what dialog 2 shows. fillTrackInfo writes
     * them, onPrepareDialog renders them, and they travel through the saved-instance bundle, so a
     * recreated managed dialog shows the same text at the same scroll position.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched while progress dialog 3 is up. It is saved as
     * "GettingTrackInfo"; a restored value makes onPrepareDialog start the fetch again.
     */
    AudioItem pendingItem;
    /**
     * Task running for pendingItem. The progress dialog's cancel listener and onDestroy cancel it
     * with interruption allowed.
     */
    TrackInfoTask pendingTask;
    /**
     * Uri of the last live stream whose status lookup returned null or empty info.
     * StreamInfoCallback sets it and onSaveInstanceState stores it as "LastBad7Html". A later
     * request for the same uri skips the lookup and opens the dialog with StreamInfo.empty().
     */
    volatile String lastBadPage;
    /**
     * True when Playlist.isExpandable reports that the resource arrays need expanding. The list
     * then arrives from Audio315653_PlaylistManager by broadcast instead of being built in
     * onCreate. It is saved in onStop and reloaded or re-expanded in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both a playlist and a service exist. onServiceConnected or
     * refreshAdapter consumes it together with autoPlayTrack, and autoPlayTrack takes precedence.
     */
    private boolean pendingAutoPlay;
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action from the options menu. It is null until onCreateOptionsMenu runs, and
     * whenever refresh is not offered.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when a refresh animation was requested before the menu item existed.
     * onCreateOptionsMenu replays it, and it is saved as "StartProgressWhenActionReady" so
     * recreation keeps it.
     */
    private boolean refreshSpinning;
    /**
     * Whether the refresh item stays in the options menu; it is set only for expandable playlists.
     */
    private boolean refreshAvailable;
    /**
     * True from the moment dialog 2 is shown until its OK button or a cancel; it is saved so the
     * dialog's content is restored after recreation.
     */
    boolean showingTrackInfo;
    /**
     * The screen's playlist. onServiceConnected can replace it with the service's own instance
     * when isSameList holds; from then on, index and mode changes made here are seen by the
     * service as well.
     */
    private Playlist playlist;
    private AudioCacheApi cacheApi;
    /**
     * The view references below are looked up lazily by their setters. onStop nulls titleView and
     * seekBar so they are found again after the content is rebuilt.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * App name resource id from AppInfo.getAppNameResId, resolved once in onCreate. The share
     * actions use it for their fallback text.
     */
    int defaultNameIndex = -1;
    /**
     * Pending sound request (1 ringtone, 2 notification, 3 alarm) and its row index, carried
     * across the write-settings screen, the rationale dialog and the storage permission request;
     * -1 means none. onRequestPermissionsResult and every cancel path reset both.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so repeated shuffle and repeat toggles update its text
     * instead of creating a new Toast each time.
     */
    private Toast toast = null;
    /**
     * Tints for the control buttons (primary) and for the shuffle and repeat indicators
     * (secondary). applyToolbarColors replaces both, and the indicators switch to primary to mark
     * an active mode.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * bindRequested is set when bindService is called, and serviceBound is set when the connection
     * arrives. onStart binds only when neither is set, while playTrack binds whenever serviceBound
     * is false. onStop unbinds when either is set and then clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareAction = true;
    /**
     * Phase of the blink: whether the next tick shows the time label.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed, so it posts to the main thread; dialog work
     * coming from fetch results goes through it.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. It is used once,
     * by whichever of onServiceConnected and refreshAdapter first sees both a playlist and a
     * service, and is then reset to -1.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        // On connect, keeps the service, repaints, and resumes blinking if this list is paused;
        // then it reconciles the playlists. A non-empty service list that isSameList as ours
        // replaces the local instance, and an empty or missing one is replaced by ours. Any
        // pending autoplay runs last, once both sides hold the same list.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast requires the service's onBind to hand out an AudioServiceBinder; the null
            // checks below cover a null reference.
            Audio315653.this.audioService = (AudioService) ((AudioServiceBinder) binder).serviceReference.get();
            Audio315653.this.serviceBound = true;
            Audio315653.this.refreshPlaybackUi();
            if (Audio315653.this.audioService != null && Audio315653.this.isPlayingCurrentPlaylist()
                    && Audio315653.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                Audio315653.this.startBlinking();
            }

            if (Audio315653.this.playlist != null && Audio315653.this.audioService != null) {
                Playlist servicePlaylist = Audio315653.this.audioService.getPlaylist();
                // Only a non-empty service list is compared; a list of size 0 is treated like no
                // list and is replaced by ours.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio315653.this.playlist.isSameList(servicePlaylist)) {
                        // The reference itself is adopted, so the local field and the service
                        // share one cursor, shuffle order and playback state.
                        Audio315653.this.playlist = servicePlaylist;
                        // Clears the error count and the disabled-by-error flag, so earlier
                        // failures do not carry over to this screen's playback.
                        Audio315653.this.audioService.errorCount = 0;
                        Audio315653.this.audioService.setDisabledByError(false);
                        AudioPlaylistAdapter adapter = (AudioPlaylistAdapter) Audio315653.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio315653.this.audioService.setPlaylist(Audio315653.this.playlist);
                    Audio315653.this.audioService.errorCount = 0;
                    Audio315653.this.audioService.setDisabledByError(false);
                }

                // autoPlayTrack wins over pendingAutoPlay, and both are cleared so a later
                // reconnect does not play again.
                if (Audio315653.this.autoPlayTrack >= 0) {
                    Audio315653.this.playTrack(Audio315653.this.autoPlayTrack);
                    Audio315653.this.autoPlayTrack = -1;
                    Audio315653.this.pendingAutoPlay = false;
                } else if (Audio315653.this.pendingAutoPlay) {
                    Audio315653.this.playTrack(0);
                    Audio315653.this.pendingAutoPlay = false;
                }
            }

            Audio315653.this.updateModeIndicators();
        }

        // Only the flag is cleared; audioService keeps its reference until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio315653.this.serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Points the cache service at "audio_cache.dat", merges "Audio315653_cache.dat" into it,
        // then starts a CacheSyncTask. If loading completes after the task has run, the LOADED
        // broadcast for "audio_cache.dat" starts another sync through AudioCacheServiceReceiver.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio315653.this.cacheService = (AudioCacheService) ((AudioServiceBinder) binder).serviceReference.get();
            Audio315653.this.cacheBound = true;
            Audio315653.this.cacheService.setCurrentFile("audio_cache.dat");
            Audio315653.this.cacheService.loadAndMerge("Audio315653_cache.dat");
            Audio315653.this.cacheTask = new CacheSyncTask();
            Audio315653.this.cacheTask.activity = Audio315653.this;
            Audio315653.this.cacheTask.execute();
        }

        // cacheService keeps its reference after a disconnect; the field is reassigned on the next
        // connect.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio315653.this.cacheBound = false;
            Audio315653.this.cacheApi = null;
        }
    };

    // Toggles the current time label on and off while playback is paused.
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // INVISIBLE keeps the label's space, so the row does not shift while blinking. The flag
            // flips after each tick, so ticks alternate.
            if (Audio315653.this.currentTimeView != null) {
                if (Audio315653.this.blinkVisible) {
                    Audio315653.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio315653.this.currentTimeView.setVisibility(View.INVISIBLE);
                }

                Audio315653.this.blinkVisible = !Audio315653.this.blinkVisible;
            }
        }
    });

    /**
     * Polls the service once per second through seekBar.postDelayed. It re-posts itself only while
     * the service and seek bar exist and isPlaying() is true, so the loop ends by itself at pause
     * or stop; refreshPlaybackUi starts it again. A position of -1 is shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio315653.this.audioService != null) {
                if (Audio315653.this.seekBar != null) {
                    int position = Audio315653.this.audioService.getCurrentPosition();
                    if (position != -1) {
                        Audio315653.this.seekBar.setProgress(position);
                        Audio315653.this.setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        Audio315653.this.seekBar.setProgress(position);
                        Audio315653.this.setCurrentTimeText("0:00");
                    }

                    if (Audio315653.this.audioService.isPlaying()) {
                        Audio315653.this.seekBar.postDelayed(Audio315653.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for one item: the title with a bracketed tail of the non-empty artist,
     * album and year joined by ", ". Example: title "Song", artist "A", no album and year "1999"
     * give "Song (A, 1999)". An item without a title contributes only its uri, and a null item
     * contributes an empty string. The result always goes through R.string.listening_to.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                        }

                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasAlbum) {
                        title = title + album;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }

                    title = title + ")";
                }

                text = title;
                // The uri is appended only when hasShareableUri() is true, after one space; with a
                // shareable uri U the example becomes "Song (A, 1999) U".
                if (item.hasShareableUri()) {
                    if (title.length() > 0) {
                        text = title + " ";
                    }

                    text = text + item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return this.getString(R.string.listening_to, text);
    }

    /**
     * Second permission step for setting a sound: WRITE_EXTERNAL_STORAGE. The request is stored
     * first so every path can resume or clear it. If the permission is granted, the sound is set
     * at once and the pending values are cleared. If it is missing and a rationale is due, a
     * confirm dialog whose OK asks the system is shown. Otherwise the system is asked directly,
     * and onRequestPermissionsResult finishes the job using pendingTrackIndex.
     */
    private void requestSaveTrack(int requestCode, int trackIndex) {
        this.pendingPermissionRequest = requestCode;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // which is DialogInterface.BUTTON_POSITIVE (-1) for OK and BUTTON_NEGATIVE
                        // (-2) for Cancel, since showConfirmDialog gives both buttons this
                        // listener; any other value also clears the request.
                        switch (which) {
                            case -2:
                                Audio315653.this.pendingPermissionRequest = -1;
                                Audio315653.this.pendingTrackIndex = -1;
                                return;
                            case -1:
                                ActivityCompat.requestPermissions(Audio315653.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        Audio315653.this.pendingPermissionRequest);
                                return;
                            default:
                                Audio315653.this.pendingPermissionRequest = -1;
                                Audio315653.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio315653.this.pendingPermissionRequest = -1;
                        Audio315653.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }

            // Returns without clearing the pending values, because onRequestPermissionsResult
            // still needs pendingTrackIndex.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }

        // Request codes map to sound types: 1 ringtone, 2 notification, 3 alarm. Other codes only
        // clear the pending state.
        switch (requestCode) {
            case 1:
                this.setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                this.setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                this.setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        this.pendingPermissionRequest = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks Audio315653_PlaylistManager to load the saved JSON list, passing maxAgeMillis through
     * as the MAX_AGE_MILLISECS extra. The outcome comes back to PlaylistManagerReceiver:
     * PLAYLIST_LOADED adopts the list, and PLAYLIST_NOT_LOADED starts expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.bradator.garrysandhunewsongs.Audio315653.PlaylistManager.action.LOAD", null, this, Audio315653_PlaylistManager.class);
        intent.putExtra("com.bradator.garrysandhunewsongs.PlaylistManager.extra.FILENAME", "Audio315653_playlist.json");
        intent.putExtra("com.bradator.garrysandhunewsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Turns a fetch result into the dialog strings. With non-empty stream info, the title gains
     * the server title after a blank line, and trackInfoShoutcast gets five lines: online or
     * offline, current and unique listeners, peak, max and bitrate. Otherwise the title is the
     * item's own and the stream text is empty. Artist, album and year are always emptied, so
     * onPrepareDialog hides those sections, and the description comes from the item.
     */
    private void fillTrackInfo(AudioItem item, StreamInfo info) {
        if (info != null && info != StreamInfo.empty()) {
            String separator = System.getProperty("line.separator");
            if (info.getServerTitle().length() > 0) {
                this.trackInfoTitle = item.title + separator + separator + info.getServerTitle();
            } else {
                this.trackInfoTitle = item.title;
            }

            // A serverStatus of 0 reads as offline; any other value reads as online.
            String status = this.getString(info.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            this.trackInfoShoutcast = status + separator
                    + this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator
                    + this.getString(R.string.metadata_peak_listeners, info.peakListeners) + separator
                    + this.getString(R.string.metadata_max_listeners, info.maxListeners) + separator
                    + this.getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            this.trackInfoTitle = item.title;
            this.trackInfoShoutcast = "";
        }

        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Called by StreamInfoCallback with the lookup result. It clears pendingTask and pendingItem
     * at once, so the progress dialog's cancel listener has nothing left to cancel. The dialog
     * swap runs on the handler: close dialog 3, fill the strings, reset the scroll and show dialog
     * 2.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        this.pendingTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio315653.this.removeDialog(3);
                    Audio315653.this.fillTrackInfo(item, info);
                    Audio315653.this.trackInfoScrollY = 0;
                    Audio315653.this.showingTrackInfo = true;
                    Audio315653.this.showDialog(2);
                    Audio315653.this.isDifferentFromLastPage(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in secondaryColor, while SHUFFLE tints the current icon
     * with primaryColor, so the active mode is drawn in the primary color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.secondaryColor;
                    break;
                case SHUFFLE:
                    color = this.primaryColor;
                    break;
                default:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to both the local and the service playlist, persists it and
     * optionally shows a toast. The local list is reshuffled on every SHUFFLE. The service list is
     * reshuffled only when the local list is null or hasSameOrder reports different orders, so a
     * list already in the local order is not shuffled twice. A null or empty message, as the
     * options-menu paths pass, skips the toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        this.updateShuffleIndicator(mode);
        // Stored as the enum name under "PLAYLIST_MODE" in the fixed "AudioActivity" file;
        // getShuffleMode parses it back with valueOf. commit() writes synchronously.
        SharedPreferences preferences = this.getPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * OFF uses the plain repeat icon in secondaryColor. ONE_TRACK switches to the repeat-one icon
     * and ALL_TRACKS back to the plain icon, both in primaryColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.secondaryColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.primaryColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getColorFromAttr(this, R.attr.colorPrimary));
                    color = this.primaryColor;
                    break;
                default:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the repeat mode on the service and on the local playlist, refreshes the indicator and
     * stores the enum name under "REPEAT_MODE" for getRepeatMode. A null or empty message skips
     * the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        this.updateRepeatIndicator(mode);
        SharedPreferences preferences = this.getPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Both buttons share one click listener, which must tell them apart by its which argument;
     * dismissing by back or by an outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows exactly one of play and pause when both exist. Pause appears only when playing is true
     * and the service holds this screen's list, so playback of another screen's list leaves the
     * play button showing here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && this.isPlayingCurrentPlaylist();

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound and fileName names an existing file; a null or
     * empty path counts as missing.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0
                && new File(fileName).exists();
    }

    /**
     * False for a null uri and for the uri recorded in lastBadPage. onPrepareDialog uses a false
     * result to skip the live-stream lookup.
     */
    private boolean isDifferentFromLastPage(String url) {
        return url != null && !url.equals(this.lastBadPage);
    }

    /**
     * First permission step for setting a sound when Settings.System.canWrite is false. OK opens
     * the system's write-settings screen for this package with request code 50, and
     * onActivityResult continues into requestSaveTrack. Cancel, any other button and dismissal
     * clear the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.pendingPermissionRequest = requestCode;
        this.pendingTrackIndex = trackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2:
                        Audio315653.this.pendingPermissionRequest = -1;
                        Audio315653.this.pendingTrackIndex = -1;
                        return;
                    case -1:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.bradator.garrysandhunewsongs"));
                        Audio315653.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio315653.this.pendingPermissionRequest = -1;
                        Audio315653.this.pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio315653.this.pendingPermissionRequest = -1;
                Audio315653.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Hands newPlaylist to the service while keeping the service on the track it is playing. If
     * the service's list neither matches ours nor is the same list, nothing is handed over, so
     * another screen's playback continues. For the same list with changed contents, a current
     * index is carried into newPlaylist. The service's playback state is copied in before the
     * hand-over.
     */
    private void syncPlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validateState();
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSameList(newPlaylist)) {
                        return;
                    }

                    // The service's index is kept when it still points at the service's current
                    // item; otherwise the current item is looked up in newPlaylist, first as an
                    // item and then by uri. Example: service index 3 holding its current item
                    // gives 3, while index -1 with that item at row 5 of newPlaylist gives 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem current = this.audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index that isValidIndex rejects, such as -1 when the item is not found,
                    // leaves newPlaylist's own cursor in place.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The state is read while the service still holds its old list, just before
                // setPlaylist replaces it.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }

            // Also reached when the service has no list at all; only the different-list case
            // returns early.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.errorCount = 0;
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Derives the control colors from a foreground color, where -1 means the toolbar theme's
     * primary text color. If the theme attribute resolves to 0, primaryColor keeps its previous
     * value. secondaryColor comes from the theme's secondary text color for that primary, or
     * equals primary when no theme is found. Primary tints play, pause, prev, next, the title and
     * both time labels; secondary tints the shuffle and repeat indicators.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.getResourceIdFromAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, themeId));
                this.primaryColor = color;
            }
        } else {
            this.primaryColor = color;
        }

        this.secondaryColor = this.primaryColor;
        int themeId = ThemeUtils.getResourceIdFromAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, themeId), this.primaryColor);
        }

        ImageView playView = (ImageView) this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView) this.findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(this.primaryColor);
        }

        TextView currentText = (TextView) this.findViewById(R.id.time_current);
        if (currentText != null) {
            currentText.setTextColor(this.primaryColor);
        }

        ImageView prevView = (ImageView) this.findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView) this.findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalText = (TextView) this.findViewById(R.id.time_total);
        if (totalText != null) {
            totalText.setTextColor(this.primaryColor);
        }
    }

    /**
     * The checks run in order, and each failure shows a long toast: external storage mounted, a
     * playlist present, a valid row, not a live stream, and a phone radio for ringtones. Only then
     * does SetRingtoneService receive the item, the playlist folder and the RingtoneManager type;
     * its result comes back as a RINGTONE_SET or ERROR broadcast.
     */
    private void setTrackAsSound(int trackIndex, int soundType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                }

                if (item == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                } else if (item.type.isLiveStream()) {
                    Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                } else if (!this.hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.bradator.garrysandhunewsongs.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.bradator.garrysandhunewsongs.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.bradator.garrysandhunewsongs.SetRingtoneService.RINGTONE_TYPE", soundType);
                    this.startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Sets the local cursor first, even when playback cannot start, then requires a row at index
     * in the adapter and a service reference. The play intent goes through startService with the
     * index as TRACK_INDEX, so playback does not depend on the binding. If the service is not
     * bound yet, it is bound with the same intent and the UI refresh is left to
     * onServiceConnected.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        AudioPlaylistAdapter adapter = (AudioPlaylistAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.errorCount = 0;
            this.audioService.setDisabledByError(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.bradator.garrysandhunewsongs.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Dropping the cached title view makes refreshPlaybackUi treat the title as unset and
            // take the service's now-playing text.
            this.titleView = null;
            if (!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            this.refreshPlaybackUi();
        }
    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts, and throws for any other type.
     * setTrackAsSound is only ever called with the three types handled here.
     */
    private String getSoundTypeName(int soundType) {
        int resId;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return this.getString(resId);
    }

    /**
     * currentTitle is updated even when the view cannot be found, so saved state and the no-track
     * comparisons stay current.
     */
    private void setTrackTitle(String title) {
        this.currentTitle = title;
        if (this.titleView == null) {
            this.titleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.titleView != null) {
            this.titleView.setText(title);
        }
    }

    /**
     * Asks the manager to rebuild the list from the resource arrays. First, a Playlist with this
     * screen's folder, the stored shuffle and repeat modes and the class name as playlistId is
     * registered as the manager's current playlist. The EXPAND intent then names the four arrays
     * and the JSON file and asks for a save afterwards. PLAYLIST_EXPANDED, or an ERROR with
     * ERROR_EXPANDING, later stops the refresh animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.bradator.garrysandhunewsongs.Audio315653.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio315653_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.folder = "Audio315653/playlist_795942_679314_315653";
        builder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        // The class name serves as this list's playlistId; the download-and-play action sends it
        // with its PLAY intent.
        builder.playlistId = this.getClass().getName();
        Audio315653_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.bradator.garrysandhunewsongs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio315653_track_files);
        intent.putExtra("com.bradator.garrysandhunewsongs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio315653_track_titles);
        intent.putExtra("com.bradator.garrysandhunewsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio315653_track_descriptions);
        intent.putExtra("com.bradator.garrysandhunewsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio315653_track_types);
        intent.putExtra("com.bradator.garrysandhunewsongs.PlaylistManager.extra.FILENAME", "Audio315653_playlist.json");
        intent.putExtra("com.bradator.garrysandhunewsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * Shows the current playlist. On first use it creates the adapter with this activity as all
     * three listeners; later it only swaps the adapter's list. It then restores the scroll row
     * saved by savePlaybackState and settles any pending autoplay.
     */
    private void refreshAdapter() {
        if (this.recyclerView == null) {
            return;
        }

        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new AudioPlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio315653));
        } else {
            AudioPlaylistAdapter adapter = (AudioPlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        // getPreferences(MODE_PRIVATE) is the Activity's own per-activity file, not this class's
        // private getPreferences(), which opens the shared "AudioActivity" file. listIndex lives
        // only in the former, and the playlist modes only in the latter.
        SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

        if (this.playlist != null && this.audioService != null) {
            // Autoplay starts only when the service is stopped, or paused on a different list, so
            // reopening the screen never restarts what is already playing or paused here.
            // autoPlayTrack is consumed even when nothing plays.
            if (this.autoPlayTrack >= 0) {
                boolean samePlaylist = this.playlist.isSameList(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(this.autoPlayTrack);
                }

                this.autoPlayTrack = -1;
            } else {
                if (!this.pendingAutoPlay) {
                    return;
                }

                boolean samePlaylist = this.playlist.isSameList(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(0);
                }
            }

            // Reached from both branches. Without a service, both autoplay requests stay set for
            // onServiceConnected.
            this.pendingAutoPlay = false;
        }
    }

    /**
     * Fixed-name preferences file for the shuffle and repeat modes, separate from the per-activity
     * file that Activity.getPreferences(int) returns.
     */
    private SharedPreferences getPreferences() {
        return this.getSharedPreferences("com.bradator.garrysandhunewsongs.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads "REPEAT_MODE", defaulting to OFF when absent. valueOf throws IllegalArgumentException
     * for a stored name that is not a RepeatMode constant. The playlist and service fallbacks are
     * used only when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences preferences = this.getPreferences();
        Playlist.RepeatMode mode;
        if (preferences != null) {
            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            mode = null;
        }

        if (mode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }

            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }

            mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    /**
     * Same lookup as getRepeatMode, for "PLAYLIST_MODE", defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences preferences = this.getPreferences();
        Playlist.ShuffleMode mode;
        if (preferences != null) {
            mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            mode = null;
        }

        if (mode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }

            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }

            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Stores the first fully visible row as "listIndex", using 0 when the layout manager returns
     * -1 because no row is fully visible. It also stores the local list's playback state name and
     * current index in the per-activity preferences. refreshAdapter scrolls back to listIndex.
     * Nothing is saved before the layout manager exists.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }

            SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds a list that isSameList as ours, whatever its playback state.
     * Most broadcast handling and the prev and next buttons key on this.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameList(this.audioService.getPlaylist());
    }

    /**
     * From API 23 (M), writing ringtone settings needs the special WRITE_SETTINGS grant; earlier
     * versions allow it without asking.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Phone type 0 is TelephonyManager.PHONE_TYPE_NONE, a device without a phone radio. A missing
     * TelephonyManager counts as having a radio, so the ringtone item and action stay available in
     * that case.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise it records the
     * request in refreshSpinning so onCreateOptionsMenu replays it.
     */
    private void startRefreshAnimation() {
        boolean spinning;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            spinning = false;
        } else {
            spinning = true;
        }

        this.refreshSpinning = spinning;
    }

    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }

        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }

        this.setCurrentTimeText("0:00");
    }

    /**
     * Also clears a deferred request, so a later menu creation does not start the animation.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.refreshSpinning = false;
    }

    /**
     * Rebuilds the player bar from the service. When the service holds this list, it enables
     * seeking, fills duration, title and times once a track is loaded, starts the one-second poll
     * while playing and installs the seek listener. Otherwise it shows a disabled bar at 0:00 with
     * the no-track title, stops blinking and redraws the rows. The seek bar is looked up every
     * time because onStop drops the reference.
     */
    private void refreshPlaybackUi() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isTrackLoaded()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The service's text replaces the title only when no title is shown yet or the
                    // title is the no-track placeholder, so a title set by a broadcast, such as an
                    // error message, is kept.
                    if (this.titleView == null || this.currentTitle == null || this.currentTitle.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    int position = this.audioService.getCurrentPosition();
                    String positionText;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        positionText = TimeFormat.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        positionText = "0:00";
                    }

                    this.setCurrentTimeText(positionText);
                    int duration = this.audioService.getDuration();
                    this.setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");
                    // Each call while playing posts a poll, and the poll stops itself once
                    // playback ends.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // Only user drags seek, and only while the service still holds this list; the time
                // label follows the thumb either way. Each refresh installs a new listener in
                // place of the old one.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && Audio315653.this.audioService != null) {
                            if (Audio315653.this.isPlayingCurrentPlaylist()) {
                                Audio315653.this.audioService.seekTo(progress);
                            }

                            Audio315653.this.setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
                return;
            }

            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayPauseButtons(false);
            this.setCurrentTimeText("0:00");
            this.setTotalTimeText("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            this.stopBlinking();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Registers the local list as the manager's current playlist and asks the manager to write
     * "Audio315653_playlist.json". The manager reports PLAYLIST_SAVED or ERROR, and among these
     * only an ERROR_EXPANDING error changes the UI.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.bradator.garrysandhunewsongs.Audio315653.PlaylistManager.action.SAVE", null, this, Audio315653_PlaylistManager.class);
        intent.putExtra("com.bradator.garrysandhunewsongs.PlaylistManager.extra.FILENAME", "Audio315653_playlist.json");
        Audio315653_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    private void startBlinking() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    /**
     * Stopping also needs the time view, because it sets the label visible again; this keeps the
     * label from staying hidden after an INVISIBLE blink tick.
     */
    private void stopBlinking() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIndicators() {
        this.updateShuffleIndicator(this.getShuffleMode());
        this.updateRepeatIndicator(this.getRepeatMode());
    }

    /**
     * A row tap plays that row; negative positions such as RecyclerView.NO_POSITION (-1) are
     * ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        this.playTrack(position);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Builds the row's context menu. The group id encodes the action (1 ringtone, 2 notification,
     * 3 alarm, 4 share, 6 track info) and the item id carries the row index, which
     * onContextItemSelected decodes. Track info needs a non-null item, and the ringtone entry also
     * needs a phone radio. An invalid row or a missing playlist yields an empty menu.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.showRingtoneOption && this.hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.showNotificationOption) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.showAlarmOption) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.showShareOption) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio315653_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 marks the return from the write-settings screen opened by
     * requestWriteSettingsPermission. The outcome comes from canWriteSettings, not resultCode. If
     * the grant now exists and a request is pending, the flow moves on to the storage permission
     * step with the same code and row; otherwise the pending request is dropped. super runs in
     * every case.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingPermissionRequest != -1 && this.pendingTrackIndex != -1) {
                    this.requestSaveTrack(this.pendingPermissionRequest, this.pendingTrackIndex);
                }
            } else {
                this.pendingPermissionRequest = -1;
                this.pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player bar. Play starts the current row (0 without a list) with PLAYER_TYPE 0,
     * while pause and stop send their own actions. Prev and next drive the service only when it
     * holds this list; otherwise they only move the local cursor and redraw the rows, without
     * playing anything. Shuffle toggles, and repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back
     * to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // The local list is handed over unconditionally, so pressing play switches the
                    // service to this screen's list even if it was playing another one.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.errorCount = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.bradator.garrysandhunewsongs.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.bradator.garrysandhunewsongs.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                switch (this.getRepeatMode()) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Decodes a row menu action: the item id is the row and the group id is the action. Groups 1-3
     * need WRITE_SETTINGS first, 4 shares, 6 opens track info, and 11-19 act on the cache and the
     * player. An item id of -1 goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                Intent intent = null;
                // break groups leaves the outer switch and returns true at the end. A plain break
                // inside the inner switch reaches the analytics lines, which also return true.
                // Unknown inner groups go to the base class.
                groups:
                switch (groupId) {
                    case 1:
                        if (this.showRingtoneOption) {
                            // With WRITE_SETTINGS granted, the flow goes straight to the storage
                            // permission check; otherwise the settings screen is asked for first,
                            // and onActivityResult resumes the same request.
                            if (this.canWriteSettings()) {
                                this.requestSaveTrack(1, itemId);
                                return true;
                            }

                            this.requestWriteSettingsPermission(1, itemId);
                            return true;
                        }
                        break;
                    case 2:
                        if (this.showNotificationOption) {
                            if (this.canWriteSettings()) {
                                this.requestSaveTrack(2, itemId);
                                return true;
                            }

                            this.requestWriteSettingsPermission(2, itemId);
                            return true;
                        }
                        break;
                    case 3:
                        if (this.showAlarmOption) {
                            if (this.canWriteSettings()) {
                                this.requestSaveTrack(3, itemId);
                                return true;
                            }

                            this.requestWriteSettingsPermission(3, itemId);
                            return true;
                        }
                        break;
                    case 4:
                        // Shares the row's buildNowPlayingText as plain text through ACTION_SEND.
                        // A missing row or playlist only shows a toast, and the menu still reports
                        // the item as handled.
                        if (this.showShareOption) {
                            if (this.playlist != null) {
                                AudioItem selected = this.playlist.getItem(itemId);
                                if (selected != null) {
                                    String text = this.buildNowPlayingText(selected);
                                    String shareText = text.length() == 0
                                            ? this.getString(R.string.listening_to, AppInfo.getAppName(this, this.defaultNameIndex)) : text;
                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, shareText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }

                            if (intent != null) {
                                this.startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    default:
                        switch (groupId) {
                            // Download, then play when the download completes. The PLAY intent is
                            // wrapped in a PendingIntent handed to the cache service. It carries a
                            // second PendingIntent that reloads this playlist's JSON, plus the
                            // playlist's playlistId and the manager's action prefix.
                            case 11:
                                if (this.playlist != null) {
                                    AudioItem selected = this.playlist.getItem(itemId);
                                    // Only downloadable, non-live items qualify; for any other
                                    // item nothing happens and the item is still reported as
                                    // handled.
                                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                                        // Each PendingIntent gets its own RequestIdGenerator.nextId()
                                        // value. PendingIntents that differ only in extras and
                                        // share a request code would otherwise match an existing
                                        // one and reuse it.
                                        int requestCode = RequestIdGenerator.nextId();
                                        Playlist current = this.playlist;
                                        String title = selected.title;
                                        Intent playIntent = new Intent("com.bradator.garrysandhunewsongs.audio.action.PLAY", null, this, AudioService.class);
                                        playIntent.putExtra("com.bradator.garrysandhunewsongs.extra.TRACK_INDEX", itemId);
                                        playIntent.putExtra("com.bradator.garrysandhunewsongs.extra.PLAYER_TYPE", 0);
                                        if (current != null) {
                                            playIntent.putExtra("com.bradator.garrysandhunewsongs.extra.PLAYLIST_ID", current.playlistId);
                                        }

                                        playIntent.putExtra("com.bradator.garrysandhunewsongs.extra.PLAYLIST_MANAGER_PREFIX", Audio315653_PlaylistManager.getActionPrefix());
                                        if (title != null && !title.isEmpty()) {
                                            playIntent.putExtra("com.bradator.garrysandhunewsongs.extra.TITLE", title);
                                        }

                                        Intent loadIntent = Audio315653_PlaylistManager.createLoadIntent(this, "Audio315653_playlist.json");
                                        playIntent.putExtra("com.bradator.garrysandhunewsongs.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, RequestIdGenerator.nextId(), loadIntent, 0));
                                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                        if (autoplayIntent != null) {
                                            // With the service bound, the download is requested
                                            // directly; otherwise a DOWNLOAD intent starts
                                            // AudioCacheService with the uri, AUTOPLAY true and
                                            // the same PendingIntent.
                                            if (this.cacheService != null) {
                                                this.cacheService.download(selected.uri, false, true, autoplayIntent);
                                                break;
                                            }

                                            Intent downloadIntent = new Intent("com.bradator.garrysandhunewsongs.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.bradator.garrysandhunewsongs.extra.FROM_URI", selected.uri);
                                            downloadIntent.putExtra("com.bradator.garrysandhunewsongs.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.bradator.garrysandhunewsongs.extra.AUTOPLAY_INTENT", autoplayIntent);
                                            this.startService(downloadIntent);
                                            break;
                                        }

                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                break groups;
                            case 12:
                                // Queues a download without autoplay, either directly or through a
                                // DOWNLOAD intent with AUTOPLAY false; the same downloadable,
                                // non-live rule applies.
                                if (this.playlist != null) {
                                    AudioItem selected = this.playlist.getItem(itemId);
                                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                                        if (this.cacheService != null) {
                                            this.cacheService.queueDownload(selected.uri);
                                            return true;
                                        }

                                        Intent downloadIntent = new Intent("com.bradator.garrysandhunewsongs.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.bradator.garrysandhunewsongs.extra.FROM_URI", selected.uri);
                                        downloadIntent.putExtra("com.bradator.garrysandhunewsongs.extra.AUTOPLAY", false);
                                        this.startService(downloadIntent);
                                        return true;
                                    }
                                }
                                break groups;
                            case 13:
                                // Cancelling needs the bound service; without it, the action is
                                // reported as handled and does nothing.
                                if (this.playlist != null && this.cacheService != null) {
                                    AudioItem selected = this.playlist.getItem(itemId);
                                    if (selected != null) {
                                        this.cacheService.cancelDownload(selected.uri);
                                        return true;
                                    }
                                }
                                break groups;
                            // Both groups simply play the row.
                            case 14:
                            case 15:
                                this.playTrack(itemId);
                                break;
                            case 16:
                                // Pause and stop act only on the row that is the current track of
                                // the service's list; the error state is cleared before the action
                                // is sent.
                                if (this.audioService != null && this.playlist != null
                                        && this.playlist.isSameList(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                    this.audioService.errorCount = 0;
                                    this.audioService.setDisabledByError(false);
                                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                                    return true;
                                }
                                break groups;
                            case 17:
                                if (this.audioService != null && this.playlist != null
                                        && this.playlist.isSameList(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                    this.audioService.errorCount = 0;
                                    this.audioService.setDisabledByError(false);
                                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                                    return true;
                                }
                                break groups;
                            case 18:
                                // Restart: for the current track, the service seeks to 0 and the
                                // cached progress is reset; for any other row, only the cached
                                // progress is reset, which needs the cache service. The rows
                                // redraw only when something changed.
                                if (this.audioService != null && this.playlist != null) {
                                    boolean updated = false;
                                    if (this.playlist.isSameList(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                        this.audioService.errorCount = 0;
                                        this.audioService.setDisabledByError(false);
                                        this.audioService.seekTo(0);
                                        if (this.cacheService != null) {
                                            this.cacheService.setProgress(this.playlist.getUri(itemId), 0);
                                        }

                                        updated = true;
                                    } else if (this.cacheService != null) {
                                        this.cacheService.setProgress(this.playlist.getUri(itemId), 0);
                                        updated = true;
                                    }

                                    if (updated) {
                                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break groups;
                            case 19:
                                // Deletes the cached copy, either directly or through a DELETE
                                // intent to AudioCacheService.
                                if (this.playlist != null) {
                                    AudioItem selected = this.playlist.getItem(itemId);
                                    if (selected != null) {
                                        if (this.cacheService != null) {
                                            this.cacheService.deleteItem(selected.uri);
                                            return true;
                                        }

                                        Intent deleteIntent = new Intent("com.bradator.garrysandhunewsongs.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                        deleteIntent.putExtra("com.bradator.garrysandhunewsongs.extra.FROM_URI", selected.uri);
                                        this.startService(deleteIntent);
                                        return true;
                                    }
                                }
                                break groups;
                            default:
                                return super.onContextItemSelected(item);
                        }

                        getEventName();
                        this.getActivityTitleForAnalytics();
                        return true;
                }
            } else if (this.playlist != null) {
                // Track info: the item becomes pendingItem and dialog 3 is shown, whose
                // onPrepareDialog starts the matching fetch.
                AudioItem selected = this.playlist.getItem(itemId);
                if (selected != null) {
                    selected.type.isLiveStream();
                    this.pendingItem = selected;
                    this.showDialog(3);
                }
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the screen: inflates the music controls stub, wires the buttons and the list,
     * restores saved state, reads the autoplay extra and obtains the playlist. Unless the manager
     * is already loading or expanding, an expandable list is requested through loadPlaylist, and a
     * plain list is built from the resource arrays and shown at once. While the manager is busy,
     * its later broadcast delivers the list. The services are bound later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio315653_activity_title);
        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated layout keep its own declared id instead of taking the
            // stub's.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        ImageButton stopButton = (ImageButton) this.findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.defaultNameIndex == -1) {
            this.defaultNameIndex = AppInfo.getAppNameResId(this);
        }

        // Also true when a fetch was in progress. In that case loadPlaylist is given 0 instead of
        // one day while the track-info dialogs are being restored.
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = this.showingTrackInfo;
            // These keys match onSaveInstanceState; getString returns null for any key that was
            // never written.
            this.lastBadPage = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                restoringTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.currentTitle = savedInstanceState.getString("StatusText");
            if (this.currentTitle != null) {
                this.setTrackTitle(this.currentTitle);
            }

            this.refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        if (intent != null) {
            // Stays -1 when the launching intent has no "AutoPlayTrack" extra.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        this.pendingAutoPlay = false;
        if (!Audio315653_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio315653_track_types, R.array.Audio315653_track_files);
            if (this.playlistExpandable) {
                this.refreshAvailable = true;
                // 86400000 ms is one day; 0 is passed when the track-info dialog was showing or
                // its data was being fetched.
                this.loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // A non-expandable list is built here from the four resource arrays, with the
                // stored modes and the class name as playlistId. refreshAdapter shows it, and
                // autoplay waits for the service connection.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.folder = "Audio315653/playlist_795942_679314_315653";
                Playlist.Builder trackBuilder = builder.fromResources(this, R.array.Audio315653_track_files,
                        R.array.Audio315653_track_titles, R.array.Audio315653_track_descriptions,
                        R.array.Audio315653_track_types);
                trackBuilder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
                trackBuilder.shuffleMode = this.getShuffleMode();
                trackBuilder.repeatMode = this.getRepeatMode();
                trackBuilder.playlistId = this.getClass().getName();
                this.playlist = trackBuilder.build();
                this.refreshAdapter();
            }
        } else {
            // On a fresh start the flags are computed here; after recreation they keep their
            // restored values.
            if (savedInstanceState == null) {
                this.refreshAvailable = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio315653_track_types, R.array.Audio315653_track_files);
            }

            // Resumes the spinner for an expansion that started before recreation; its completion
            // broadcast will stop it.
            if (Audio315653_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is shown.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.showContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }

        this.applyToolbarColors(-1);
    }

    /**
     * Managed dialogs: 2 shows track info, and 3 is a cancelable spinner shown during the fetch.
     * Each is created once per id and re-prepared by onPrepareDialog every time it is shown,
     * including after recreation. removeDialog(3) discards the spinner, so the next showDialog(3)
     * builds and prepares it afresh.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Audio315653.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio315653.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling has an effect only while a fetch task is pending; once
                        // showTrackInfo has cleared the task, the dialog is already being
                        // replaced.
                        if (Audio315653.this.pendingTask != null) {
                            Audio315653.this.pendingTask.cancel(true);
                            Audio315653.this.pendingTask = null;
                            Audio315653.this.pendingItem = null;
                            Audio315653.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Keeps share as a toolbar action when enabled, and keeps refresh only for expandable lists.
     * It captures refreshMenuItem and replays a deferred refresh animation.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.refreshAvailable) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshSpinning) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.showContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running fetch with interruption allowed, then drops the pending item and the
     * service reference.
     */
    @Override
    protected void onDestroy() {
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }

        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Options menu. goto_current_track only shows the no_current_track toast. Refresh saves the
     * scroll row and expands the list. The repeat items need a playlist. Share builds its text in
     * the order described at its case. The shuffle items apply the mode but return false, so the
     * base class also receives them. Stop sends the stop action.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                this.savePlaybackState();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                String text = "";
                // The service's text is used only when a track is loaded and the text is neither
                // empty nor the no-track placeholder. The current item's shareable uri is appended
                // either way, on its own if the text is empty. Without a loaded track, the local
                // current item is used, and the last fallback is "listening to" the app name.
                if (this.audioService != null && this.audioService.isTrackLoaded()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem current = this.audioService.getCurrentItem();
                    if (current != null && current.hasShareableUri()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }

                        text = text + current.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }

                String shareText = text.length() == 0
                        ? this.getString(R.string.listening_to, AppInfo.getAppName(this, this.defaultNameIndex)) : text;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                this.startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        return handled ? true : super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position every time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaybackState();
        this.retainingConfig = false;
    }

    /**
     * Dialog 2: each section is shown with its heading and divider when its text is non-empty and
     * hidden otherwise, and the title falls back to track_has_no_title. Dialog 3: starts the fetch
     * for pendingItem by kind. Live streams query the stream status unless their uri is
     * lastBadPage, assets read the asset file, and any other item reads local metadata.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0
                            ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                }

                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog lays out the new text,
                        // which lets a restored trackInfoScrollY take effect.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio315653.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (this.isDifferentFromLastPage(item.uri)) {
                        this.pendingItem = item;
                        StreamInfoCallback callback = new StreamInfoCallback(item);
                        ShoutcastStatusTask task = new ShoutcastStatusTask(callback);
                        this.pendingTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }

                    // A uri that failed before opens the dialog at once with empty info.
                    this.showTrackInfo(item, StreamInfo.empty());
                    return;
                }

                this.pendingItem = item;
                // Non-live results report to TrackInfoCallbackImpl instead of StreamInfoCallback.
                TrackInfoCallbackImpl callback = new TrackInfoCallbackImpl(this, item);
                if (item.isAsset()) {
                    AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                    this.pendingTask = task;
                    try {
                        String url = item.uri;
                        String folder = this.playlist.folder;
                        // The playlist folder is prefixed when set: folder "F" and uri "t.mp3"
                        // give "F/t.mp3". Without a folder, the uri itself is the asset path.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        task.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.pendingTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new ReportErrorRunnable());
                        }
                        return;
                    }
                }

                LocalMetadataTask task = new LocalMetadataTask(callback);
                this.pendingTask = task;
                task.execute(new String[]{item.uri});
                return;
            }

            // With no pending item, as when the spinner is re-prepared after its fetch was
            // cleared, the spinner is removed through the handler rather than left on screen.
            if (this.handler != null) {
                this.handler.post(new ClearPendingRunnable());
            }
        }
    }

    /**
     * Each time the menu opens, checks the submenu entries that match the stored shuffle and
     * repeat modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = this.getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes requestSaveTrack's storage request. Codes 1-3 set the ringtone, notification or
     * alarm sound for pendingTrackIndex when the first result is granted; denial and empty results
     * do nothing further. The pending request is cleared on every path, including codes passed to
     * the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setTrackAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setTrackAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setTrackAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        this.pendingPermissionRequest = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * For expandable lists, acts on the manager's last recorded status when the screen returns
     * from the background. EXPANDED re-runs the expansion, SAVED reloads the saved JSON with the
     * one-day value, and any other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.resetContentAd();
            PlaylistStatus status = Audio315653_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Mirrors onCreate's restore keys. The scroll offset is read from the live dialog view only
     * while the dialog is showing; otherwise no offset is stored and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        outState.putString("LastBad7Html", this.lastBadPage);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
        outState.putBoolean("NeedRefreshAction", this.refreshAvailable);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.currentTitle);
    }

    /**
     * Binds the audio service with the START action unless a bind is already established or
     * pending. It binds the cache service every time, since onStop always unbinds it, and
     * registers the four local receivers. refreshPlaybackUi runs before either connection arrives,
     * using whatever service reference is still held, and onServiceConnected repaints again.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent intent = new Intent("com.bradator.garrysandhunewsongs.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.bradator.garrysandhunewsongs.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
        this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);

        if (this.audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bradator.garrysandhunewsongs.broadcast.STATE_CHANGED");
            filter.addAction("com.bradator.garrysandhunewsongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.bradator.garrysandhunewsongs.broadcast.POSITION_CHANGED");
            filter.addAction("com.bradator.garrysandhunewsongs.broadcast.TRACK_CHANGED");
            filter.addAction("com.bradator.garrysandhunewsongs.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }

        if (this.cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bradator.garrysandhunewsongs.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.cacheReceiver = new AudioCacheServiceReceiver();
            this.localBroadcastManager.registerReceiver(this.cacheReceiver, filter);
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bradator.garrysandhunewsongs.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.bradator.garrysandhunewsongs.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bradator.garrysandhunewsongs.Audio315653.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.bradator.garrysandhunewsongs.Audio315653.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.bradator.garrysandhunewsongs.Audio315653.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.bradator.garrysandhunewsongs.Audio315653.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.bradator.garrysandhunewsongs.Audio315653.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

        this.refreshPlaybackUi();
    }

    /**
     * Reverses onStart. An expandable list is saved unless the manager is already saving or
     * expanding. The cache sync is cancelled before the cache service is unbound, and the audio
     * service is unbound when bound or pending. The cached title view and seek bar are dropped so
     * that onStart finds them again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio315653_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        this.unbindService(this.cacheConnection);

        if (this.serviceBound || this.bindRequested) {
            this.unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }

        if (this.audioReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if (this.cacheReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        this.titleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    /**
     * A background of -1 leaves the controls bar color alone. The foreground goes to
     * applyToolbarColors, where -1 means the theme's default.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyToolbarColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Callback for the live-stream status lookup. A null or empty result records the uri in
     * lastBadPage so the next request skips the lookup; the dialog is shown in both cases.
     */
    private final class StreamInfoCallback implements TrackInfoTask.Callback {
        private final AudioItem item;

        private StreamInfoCallback(AudioItem item) {
            this.item = item;
        }

        @Override
        public void onTrackInfo(StreamInfo info) {
            if (info == null || StreamInfo.empty().equals(info)) {
                lastBadPage = this.item.uri;
            }

            showTrackInfo(this.item, info);
        }
    }

    private final class AssetInfoCallback implements TrackInfoTask.Callback {
        private final AudioItem item;

        private AssetInfoCallback(AudioItem item) {
            this.item = item;
        }

        @Override
        public void onTrackInfo(StreamInfo info) {
            showTrackInfo(this.item, info);
        }
    }

    /**
     * Posted when an asset cannot be opened: closes the spinner and shows a long error toast.
     */
    private final class ReportErrorRunnable implements Runnable {
        @Override
        public void run() {
            removeDialog(3);
            Toast.makeText(Audio315653.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Posted when dialog 3 is prepared without an item: closes the spinner and clears the fetch
     * state.
     */
    private final class ClearPendingRunnable implements Runnable {
        @Override
        public void run() {
            removeDialog(3);
            pendingTask = null;
            pendingItem = null;
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.bradator.garrysandhunewsongs.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.bradator.garrysandhunewsongs.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles manager replies. LOADED and EXPANDED both adopt the manager's current playlist,
     * reapply the stored repeat and shuffle modes over whatever the file held, sync the list to
     * the service, and refresh the list and the indicators. LOADED also saves and repaints, while
     * EXPANDED stops the spinner. NOT_LOADED starts an expansion. ERROR stops the spinner only for
     * ERROR_EXPANDING; SAVED and the other errors change nothing.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "com.bradator.garrysandhunewsongs.Audio315653.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            boolean updateService = true;
            if (loaded) {
                // Computed against the list held before the new one is adopted. The service is
                // updated only when it exists and holds either no list or the same list, so
                // another screen's playback keeps its own list.
                if (Audio315653.this.audioService == null
                        || Audio315653.this.audioService.getPlaylist() != null
                        && !Audio315653.this.audioService.getPlaylist().isSameList(Audio315653.this.playlist)) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = Audio315653.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio315653.this.getShuffleMode();
                Playlist loadedPlaylist = Audio315653_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio315653.this.playlist = loadedPlaylist;
                    Audio315653.this.playlist.repeatMode = repeatMode;
                    Audio315653.this.playlist.shuffleMode = shuffleMode;
                    Audio315653.this.syncPlaylist(Audio315653.this.playlist);
                    Audio315653.this.refreshAdapter();
                    Audio315653.this.updateModeIndicators();
                    // Saving right after a load writes the list back with the modes applied above.
                    Audio315653.this.savePlaylist();
                    if (updateService) {
                        Audio315653.this.audioService.setPlaylist(Audio315653.this.playlist);
                        Audio315653.this.audioService.errorCount = 0;
                    }

                    Audio315653.this.refreshPlaybackUi();
                    if (Audio315653.this.audioService != null && Audio315653.this.isPlayingCurrentPlaylist()
                            && Audio315653.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Audio315653.this.startBlinking();
                    }
                }
                return;
            }

            if ("com.bradator.garrysandhunewsongs.Audio315653.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio315653.this.expandPlaylist();
                return;
            }

            if ("com.bradator.garrysandhunewsongs.Audio315653.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio315653.this.audioService == null
                        || Audio315653.this.audioService.getPlaylist() != null
                        && !Audio315653.this.audioService.getPlaylist().isSameList(Audio315653.this.playlist)) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = Audio315653.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio315653.this.getShuffleMode();
                Playlist expandedPlaylist = Audio315653_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Audio315653.this.playlist = expandedPlaylist;
                    Audio315653.this.playlist.repeatMode = repeatMode;
                    Audio315653.this.playlist.shuffleMode = shuffleMode;
                    Audio315653.this.syncPlaylist(Audio315653.this.playlist);
                    Audio315653.this.refreshAdapter();
                    Audio315653.this.updateModeIndicators();
                    if (updateService) {
                        Audio315653.this.audioService.setPlaylist(Audio315653.this.playlist);
                        Audio315653.this.audioService.errorCount = 0;
                    }
                }

                Audio315653.this.stopRefreshAnimation();
                return;
            }

            if (!"com.bradator.garrysandhunewsongs.Audio315653.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.bradator.garrysandhunewsongs.Audio315653.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.bradator.garrysandhunewsongs.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a STATUS string that is not a
                    // PlaylistStatus name.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio315653.this.stopRefreshAnimation();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        // Registered for LOADED: once the current cache file has loaded, the rows are synced again;
        // the sync started at connect may have run over a map that was still empty.
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only a load of "audio_cache.dat", the file chosen at connect, restarts the sync. The
            // running task is cancelled, so its onPostExecute does not redraw.
            if (Audio315653.this.cacheService != null && "audio_cache.dat".equals(intent.getStringExtra("com.bradator.garrysandhunewsongs.extra.FILENAME"))) {
                if (Audio315653.this.cacheTask != null) {
                    Audio315653.this.cacheTask.cancel(true);
                }
                Audio315653.this.cacheTask = new CacheSyncTask();
                Audio315653.this.cacheTask.activity = Audio315653.this;
                Audio315653.this.cacheTask.execute();
            }
        }
    }

    /**
     * Reacts to player broadcasts only while the service holds this screen's list, so playback of
     * another list never repaints this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio315653.this.isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.bradator.garrysandhunewsongs.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.bradator.garrysandhunewsongs.extra.STATE");
                // valueOf throws for a missing or unknown STATE extra. Preparing shows pause and
                // the new title before audio starts. Stopped resets progress and blanks a real
                // title. Playing repaints everything, which restarts the poll. Paused shows play
                // and blinks the time. The rows redraw after every state change.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (Audio315653.this.audioService != null) {
                            Audio315653.this.setTrackTitle(Audio315653.this.audioService.getNowPlayingText());
                        }

                        Audio315653.this.updatePlayPauseButtons(true);
                        Audio315653.this.stopBlinking();
                        if (Audio315653.this.seekBar != null) {
                            Audio315653.this.seekBar.setProgress(0);
                        }

                        Audio315653.this.setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        Audio315653.this.resetProgress();
                        Audio315653.this.updatePlayPauseButtons(false);
                        Audio315653.this.stopBlinking();
                        if (Audio315653.this.currentTitle != null
                                && !Audio315653.this.currentTitle.equals(Audio315653.this.getString(R.string.no_track))) {
                            Audio315653.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        Audio315653.this.refreshPlaybackUi();
                        Audio315653.this.updatePlayPauseButtons(true);
                        Audio315653.this.stopBlinking();
                        break;
                    case Paused:
                        Audio315653.this.updatePlayPauseButtons(false);
                        Audio315653.this.startBlinking();
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = Audio315653.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if ("com.bradator.garrysandhunewsongs.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio315653.this.seekBar != null) {
                    int position = intent.getIntExtra("com.bradator.garrysandhunewsongs.extra.SEEK_POSITION", 0);
                    Audio315653.this.seekBar.setProgress(position);
                    Audio315653.this.setCurrentTimeText(TimeFormat.format(position));
                }
                return;
            }

            if ("com.bradator.garrysandhunewsongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.bradator.garrysandhunewsongs.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track placeholder. Non-empty text is blanked while the
                // service is stopped and a real title is shown, matching how the Stopped state
                // clears the title.
                if (text != null && text.length() != 0) {
                    if (Audio315653.this.audioService != null
                            && Audio315653.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && Audio315653.this.currentTitle != null
                            && !Audio315653.this.currentTitle.equals(Audio315653.this.getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = Audio315653.this.getString(R.string.no_track);
                }

                Audio315653.this.setTrackTitle(text);
                return;
            }

            // TRACK_CHANGED changes nothing here; ERROR shows the message as the title when one is
            // sent.
            if (!"com.bradator.garrysandhunewsongs.broadcast.TRACK_CHANGED".equals(action)
                    && "com.bradator.garrysandhunewsongs.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.bradator.garrysandhunewsongs.extra.ERROR_MESSAGE");
                if (message != null) {
                    Audio315653.this.setTrackTitle(message);
                }
            }
        }
    }

    // Reconciles the cache state of every playlist item with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by the creator before execute(). doInBackground reads the playlist and both services
         * through it, off the main thread.
         */
        Audio315653 activity;

        /**
         * Walks every row. Tracked items flagged keep lose the flag when caching is off or the
         * file is gone; DOWNLOADED items without keep gain it when the file exists, or drop to
         * NONE. With auto-download on, QUEUED items that are downloadable and not live are queued
         * again. PLAYING or STREAMING rows that are not the service's current item become STOPPED,
         * and the current item follows the service. The result reports whether any state was
         * written.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.cacheService != null) {
                boolean cacheAvailable = CachePrefs.isCacheEnabled();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    boolean isCurrentPlaylist = this.activity.playlist.isSameList(this.activity.audioService.getPlaylist());
                    // For another screen's list, the current item is AudioItem.empty();
                    // isCurrentItem then only has an effect together with isCurrentPlaylist, which
                    // is false.
                    AudioItem currentItem = isCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    changed = false;
                    // The loop checks isCancelled on every row, so a task that has been replaced
                    // or stopped ends early.
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);
                            if (this.activity.cacheService.isTracked(url)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(url);
                                if (cacheItem.keep) {
                                    if (!(cacheAvailable && this.activity.isCachedFileAvailable(cacheItem.filePath))) {
                                        this.activity.cacheService.setKeep(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
                                    if (cacheAvailable && this.activity.isCachedFileAvailable(cacheItem.filePath)) {
                                        this.activity.cacheService.setKeep(url, true);
                                    } else {
                                        this.activity.cacheService.setState(url, CacheItem.CacheItemState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheItemState state = cacheItem.state;
                                if (autoDownload && state == CacheItem.CacheItemState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.cacheService.queueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheItemState.PLAYING || state == CacheItem.CacheItemState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    this.activity.cacheService.setState(url, CacheItem.CacheItemState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current row becomes STREAMING or PLAYING while the service
                            // plays, and PAUSED while it is paused.
                            if (isCurrentPlaylist && isCurrentItem) {
                                AudioCacheService service;
                                CacheItem.CacheItemState newState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        service = this.activity.cacheService;
                                        newState = CacheItem.CacheItemState.STREAMING;
                                    } else {
                                        service = this.activity.cacheService;
                                        newState = CacheItem.CacheItemState.PLAYING;
                                    }
                                } else {
                                    // When the service is neither playing nor paused, the current
                                    // row keeps the state set above.
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }

                                    service = this.activity.cacheService;
                                    newState = CacheItem.CacheItemState.PAUSED;
                                }

                                service.setState(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the keep and file checks run, and every tracked row
                    // whose keep flag or state is written counts as a change.
                    int count = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (this.activity.cacheService.isTracked(url)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(url);
                                if (cacheItem.keep) {
                                    if (cacheAvailable && this.activity.isCachedFileAvailable(cacheItem.filePath)) {
                                        continue;
                                    }

                                    this.activity.cacheService.setKeep(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheItemState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (cacheAvailable && this.activity.isCachedFileAvailable(cacheItem.filePath)) {
                                        this.activity.cacheService.setKeep(url, true);
                                    } else {
                                        this.activity.cacheService.setState(url, CacheItem.CacheItemState.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService service = this.activity.cacheService;
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the rows only after a finished, uncancelled run that changed something, and only
         * while the list view exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
