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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Main activity to play all audio tracks
 */
public class Audio315596 extends AndromoActivity implements View.OnClickListener, AudioPlaylistAdapter.ItemClickListener, AudioPlaylistAdapter.ContextMenuListener
{
	/**
	 * Keys for the bundle written in onSaveInstanceState and read in onCreate; both sides must use
	 * the same key. LAST_BAD_HTML stores lastBadUrl.
	 */
	private static final String STATUS_TEXT = "StatusText";
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String LAST_BAD_HTML = "LastBad7Html";
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";

	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

	/**
	 * Refresh-action state saved across recreation so the spinner and refresh item come back as
	 * they were.
	 */
	private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

	/**
	 * Preference key for list index
	 */
	private static final String LIST_INDEX = "listIndex";

	/**
	 * Written by savePlaylistState next to the list index in the activity's own preferences.
	 */
	private  static final String PLAYER_STATE = "playerState";
	private  static final String CURRENT_TRACK = "currentTrack";

	/**
	 * Maximum age of the saved playlist when loading it
	 */
	private static final long MAX_EXPANDER_AGE = 86400000L;

	private static boolean restoreEnabled = true;

	/**
	 * Parent activity checker
	 */
	private static AndromoActivity.ParentHelper parentChecker = new AndromoActivity.ParentHelper();

	/**
	 * Color of toolbar
	 */
	private int toolbarColor;

	/**
	 * Text currently shown in the track title view
	 */
	private String statusText;

	/**
	 * Null before the first bind and after onDestroy; every use checks for null.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;

	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;

	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Cancelled and cleared in onStop so it stops working once the activity is stopped.
	 */
	private CacheSyncTask cacheTask;

	/**
	 * The inflated view that has track info
	 */
	private View trackInfoView;

	/**
	 * The screen rotation as returned by {@link android.view.Display#getRotation()}.
	 */
	private int displayRotation = -1;

	/**
	 * Track index to play automatically once the service is bound
	 */
	private int autoPlayTrack = -1;

	/**
	 * Indicates whether we should automatically start playing when the service binds
	 */
	private boolean autoPlayPending;

	/**
	 * Indicates whether the instance is being retained across a configuration change
	 */
	private boolean retainedInstance;

	/**
	 * The main recycler view
	 */
	protected RecyclerView recyclerView;

	/**
	 * A manager for the layout
	 */
	protected LinearLayoutManager layoutManager;

	/**
	 * The menu item for refreshing the playlist
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Whether action item should show refresh animation
	 */
	private boolean refreshAnimating;

	/**
	 * Indicates whether there should be a refresh action that can expand the playlist
	 */
	private boolean needRefresh;

	/**
	 * Indicates whether the track info dialog is showing
	 */
	boolean showingTrackInfo;

	/**
	 * The title text to show for track info
	 */
	String trackInfoTitle;

	/**
	 * The album text to show for track info
	 */
	String trackInfoAlbum;

	/**
	 * The artist text to show for track info
	 */
	String trackInfoArtist;

	/**
	 * The year text to show for track info
	 */
	String trackInfoYear;

	/**
	 * The Shoutcast metadata text to show for track info
	 */
	String trackInfoShoutcast;

	/**
	 * The description text to show for track info
	 */
	String trackInfoDescription;

	/**
	 * The y scroll position of the description scroller
	 */
	int trackInfoScrollY;

	/**
	 * The item for which track info is pending
	 */
	AudioItem pendingItem;

	/**
	 * Task to process track info
	 */
	TrackInfoTask currentInfoTask;

	/**
	 * Stream URL that most recently failed to provide metadata
	 */
	volatile String lastBadUrl;

	/**
	 * Indicates whether the playlist can/should be expanded
	 */
	private boolean playlistExpandable;

	/**
	 * The playlist used for playback
	 */
	private Playlist playlist;

	private AudioCacheApi cacheApi;

	/**
	 * SeekBar for playback
	 */
	private SeekBar seekBar;

	/**
	 * TextView to display elapsed time
	 */
	private TextView currentTimeView;

	/**
	 * TextView to display total time
	 */
	private TextView totalTimeView;

	/**
	 * TextView to display info about the currently playing track
	 */
	private TextView trackTitleView;

	/**
	 * Button to play music
	 */
	private ImageButton playButton;

	/**
	 * Button to pause music
	 */
	private ImageButton pauseButton;

	/**
	 * Value used to look up the application name for sharing
	 */
	int themeColor = -1;

	/**
	 * Current request code for permission request
	 */
	private int permissionRequestCode=-1;

	/**
	 * Track index for the pending permission request
	 */
	private int pendingTrackIndex=-1;

	/**
	 * Refreshed from PodcastPreferences in every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Created on first use in showToast and reused afterwards.
	 */
	private Toast toast = null;

	/**
	 * Replaced by applyThemeColors once the toolbar theme or swatch is known.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;

	/**
	 * Indicates whether service is bound
	 */
	private boolean serviceBound = false;

	/**
	 * Indicates whether service bind has been requested
	 */
	private boolean serviceBindRequested = false;

	/**
	 * Indicates whether to include ringtone as context menu option
	 */
	private boolean ringtoneMenuEnabled = true;

	/**
	 * Indicates whether to include notification sound as context menu option
	 */
	private boolean notificationMenuEnabled = true;

	/**
	 * Indicates whether to include alarm sound as context menu option
	 */
	private boolean alarmMenuEnabled = true;

	/**
	 * Indicates whether to include share as context menu option
	 */
	private boolean shareMenuEnabled = true;

	/**
	 * Indicates whether to include share as action bar option
	 */
	private boolean shareActionEnabled = true;

	/**
	 * Indicates what the blink state of the TextView was most recently made, true for visible or false for invisible
	 */
	private boolean titleBlinkVisible = false;

	/**
	 * Created while the activity is built on the main thread, so posted work runs on the UI
	 * thread.
	 */
	private final Handler handler = new Handler();

	private ServiceConnection playbackConnection = new ServiceConnection()
	{

		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// called when the service is bound, set up playback
			audioService = (AudioService) ((AudioServiceBinder) service).serviceReference.get();
			serviceBound = true;

			// initialize the view
			refreshServiceState();

			// should blinking be running?
			if (audioService != null && isPlaylistPlaying())
			{
				// is the player in the paused state?
				if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
				{
					// The service keeps no blink state, so a paused player seen after binding
					// starts blinking here.
					if (blinkController != null)
					{
						blinkController.start();
					}
				}
			}

			// compare the playlist stored in the service with the one being displayed
			// and see if the service should be updated
			if (playlist != null && audioService != null)
			{
				// Three cases: an empty service takes this list; a matching service list replaces
				// this one, keeping its index and state; a different list is left playing.
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					// the service does not have a playlist
					// set the service playlist to our playlist
					audioService.setPlaylist(playlist);
					// A handed-over list starts from shuffle index 0 without restoring a saved
					// position.
					audioService.errorCount = 0;
					audioService.setDisabledByError(false);
				} else if (playlist.isSameList(servicePlaylist))
				{
					// update this playlist with the state of the service playlist
					playlist = servicePlaylist;

					// reset all shuffle indexes
					audioService.errorCount = 0;

					audioService.setDisabledByError(false);

					// update listview
					AudioPlaylistAdapter adapter = (AudioPlaylistAdapter) recyclerView.getAdapter();
					// The adapter switches to the service's playlist object so row state follows
					// the service.
					if (adapter != null)
					{
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// handle autoplay
				if (autoPlayTrack >= 0)
				{
					// An explicit track wins over a pending first-track autoplay; both are cleared
					// so a reconnect does not play again.
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;

					autoPlayPending = false;
				} else if (autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// Icons follow the stored preferences, not the service's modes.
			updateShuffleIcon(getShuffleModeSetting());
			updateRepeatIcon(getRepeatModeSetting());
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * On connect, points the cache service at audio_cache.dat and merges in records from the older
	 * per-activity file.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{

		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			audioCacheService = (AudioCacheService) ((AudioServiceBinder) service).serviceReference.get();
			cacheServiceBound = true;

			audioCacheService.setCurrentFile("audio_cache.dat");

			// for backward compatibility
			audioCacheService.loadAndMerge("Audio315596_cache.dat");
			cacheTask = new CacheSyncTask();
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			cacheServiceBound = false;
			// The helper is dropped together with the cache service connection.
			cacheApi = null;
		}
	};

	/**
	 * Manages the blinking of the TextView when music is paused
	 */
	private BlinkController blinkController = new BlinkController(new Runnable()
	{
		// Each tick applies the current flag to currentTimeView and then flips it, so the field
		// holds the state the next tick will apply.
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				if (titleBlinkVisible)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});

	/**
	 * Reschedules itself every 1000 ms only while the service is playing, so the loop ends by
	 * itself on pause or stop.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				// find the seekbar
				SeekBar seekBar = Audio315596.this.seekBar;
				if (seekBar != null)
				{
					int seekPosition = audioService.getCurrentPosition();
					// -1 means the service has no position yet.
					if (seekPosition != -1)
					{
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormat.format(seekPosition));
					} else
					{
						seekBar.setProgress(seekPosition);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	/**
	 * Example: title "Song", artist "A", year "1999", no album gives "Song (A, 1999)"; a shareable
	 * URI is added after a space. With no title the URI is used alone.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String text="";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				if (hasArtist || hasAlbum || hasYear)
				{
					text = title + " (";

					if (hasArtist)
					{
						text += artist;
						if (hasAlbum)
						{
							text += ", " + album;
						}
						if (hasYear)
						{
							text += ", " + year;
						}
					} else
					{
						if (hasAlbum)
						{
							text += album;
							if (hasYear)
							{
								text += ", " + year;
							}
						} else if (hasYear)
						{
							text += year;
						}
					}

					text += ")";
				} else
				{
					text = title;
				}

				// append the URI if the item should share it
				if (item.hasShareableUri())
				{
					if (text.length() > 0)
					{
						text += " ";
					}

					String channelName = item.uri;
					text += channelName;
				}
			} else
			{
				// show the URI
				String uri = item.uri;
				if (uri != null && uri.length() > 0)
				{
					text = item.uri;
				}
			}
		}

		// The text is always wrapped in the listening_to format, even when it is empty.
		return getString(R.string.listening_to, text);
	}

	/**
	 * Requests permission to create ringtone and performs setting once allowed
	 *
	 * @param type
	 * @param position
	 */
	private void startRingtoneSetting(int type, int position)
	{
		// The type (1 ringtone, 2 notification, 3 alarm) is also the permission request code,
		// matched by the cases in onRequestPermissionsResult.
		permissionRequestCode = type;
		pendingTrackIndex=position;

		// Without WRITE_EXTERNAL_STORAGE, the queued type and row are carried out later in
		// onRequestPermissionsResult.
		if(android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED)
		{
			// Request permission.
			boolean shouldShow = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			// When a rationale should be shown, the request is made only after the user agrees;
			// declining or cancelling clears the queue.
			if (shouldShow)
			{
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialogInterface, int i)
					{
						switch (i)
						{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio315596.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// remove what we have queued
								permissionRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// remove what we have queued
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};

				// show a dialog
				showPermissionDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		}
		else
		{
			// set the ringtone
			switch(type)
			{
				// Any other type does nothing, but the queue is still cleared below.
				case 1:
					setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
					break;
			}

			// remove what we have queued
			permissionRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * maxAge is in milliseconds, 0 or MAX_EXPANDER_AGE. The result comes back as PLAYLIST_LOADED,
	 * or PLAYLIST_NOT_LOADED, which starts an expansion.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent intent = new Intent("com.bradator.garrysandhunewsongs.Audio315596.PlaylistManager.action.LOAD", null, this, Audio315596_PlaylistManager.class);
		intent.putExtra("com.bradator.garrysandhunewsongs.PlaylistManager.extra.FILENAME", "Audio315596_playlist.json");
		intent.putExtra("com.bradator.garrysandhunewsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * May be called off the main thread, so the dialog work is posted to the handler. Dialog 3 is
	 * removed, not dismissed, so it is created fresh next time.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo result)
	{
		// clear these to allow garbage collection
		currentInfoTask = null;
		pendingItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// dismiss the progress indicator
					removeDialog(3);

					// show the track info
					String shoutcastDesc = "";
					// Empty is tested by reference against StreamInfo.empty().
					if(result != null && result != StreamInfo.empty())
					{
						// get new line
						String separator = System.getProperty("line.separator");

						String metadataTitle = result.getServerTitle();
						// Text from the stream is shown below the item's own title, separated by a
						// blank line.
						if(metadataTitle.length() > 0)
						{
							trackInfoTitle = item.title + separator + separator + result.getServerTitle();
						}
						else
						{
							trackInfoTitle = item.title;
						}

						// online status
						shoutcastDesc = getString(result.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator;

						// current, peak and max
						shoutcastDesc += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + separator;
						shoutcastDesc += getString(R.string.metadata_peak_listeners, result.peakListeners) + separator;
						shoutcastDesc += getString(R.string.metadata_max_listeners, result.maxListeners) + separator;

						// bit rate
						shoutcastDesc += getString(R.string.metadata_bitrate, result.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
					}

					// album, artist, year and description
					trackInfoArtist = "";
					// Stream info has no artist, album or year, so those sections are hidden.
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoShoutcast = shoutcastDesc;
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					// Dialog 2 is filled in onPrepareDialog from the trackInfo fields set just
					// above.
					showDialog(2);

					// see if a new bad URL
					isNewBadUrl(item.uri);
				}
			});
		}
	}

	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton btn = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (btn != null)
		{
			// set the image and color
			int color;
			switch (shuffleMode)
			{
				case SEQUENTIAL:
					btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = secondaryColor;
					break;
				// SHUFFLE keeps the current drawable and only recolors it.
				case SHUFFLE:
					color = primaryColor;
					break;
				default:
					btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					btn.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			btn.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode mode, String info)
	{
		// update the playlist
		if (playlist != null)
		{
			// update the shuffle mode
			playlist.shuffleMode = mode;

			// generate the shuffle indexes
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		// update the audio service playlist
		Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
		if (servicePlaylist != null)
		{
			// update the shuffle mode
			servicePlaylist.shuffleMode = mode;

			// generate the shuffle indexes if the service playlist and the activity playlist are different
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				// A service playlist with the same order as the shown one is not reshuffled, so
				// both keep the same order; a different list gets its own shuffle.
				boolean matches = (playlist != null ? servicePlaylist.hasSameOrder(playlist) : false);
				if (!matches)
				{
					servicePlaylist.shuffle();
				}
			}
		}

		// update the icon
		updateShuffleIcon(mode);

		// update the preferences
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				// Key and format must match getShuffleModeSetting.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		boolean hasInfo = (info != null && info.length() > 0);
		boolean showToast = hasInfo;
		if (showToast)
		{
			showToast(info);
		}

	}

	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null)
		{
			// set the image and color
			int color;
			switch (repeatMode)
			{
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = secondaryColor;
					break;
				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = primaryColor;
					break;
				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.getColorFromAttr(this, R.attr.colorPrimary));
					color = primaryColor;
					break;
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String info)
	{
		// update the audio service playlist
		if (audioService != null)
		{
			// The service is updated first so the next track change already follows the new mode.
			audioService.setRepeatMode(mode);
		}

		// update the playlist
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		// update the icon
		updateRepeatIcon(mode);

		// update the preferences
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				// Key and format must match getRepeatModeSetting; commit writes synchronously.
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		boolean hasInfo = (info != null && info.length() > 0);
		boolean showToast = hasInfo;
		if (showToast)
		{
			showToast(info);
		}
	}

	/**
	 * Shows a dialog with buttons for requesting file save permission
	 *
	 * @param message
	 * @param listener
	 * @param canceler
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener canceler)
	{
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(canceler)
				.create();

		dialog.show();
	}

	/**
	 * Sets the pause button visible and play button invisible or vice versa depending on whether
	 * we are playing or paused
	 * @param isPlaying
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// The pause button shows only when the service is playing and on this playlist; exactly
		// one of the two buttons is visible.
		isPlaying = (isPlaying && isPlaylistPlaying());

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (isPlaying)
			{
				playButton.setVisibility(View.GONE);
			} else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (isPlaying)
			{
				pauseButton.setVisibility(View.VISIBLE);
			} else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private boolean isNewBadUrl(String url)
	{
		// A null URL never counts as new, so items without a URI are never queried over the
		// network.
		return (url != null && !url.equals(lastBadUrl));
	}

	/**
	 * Requests settings write permission
	 *
	 * @param requestCode
	 * @param trackIndex
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex)
	{
		// The type and row are queued before the settings screen opens; onActivityResult with code
		// 50 carries them out.
		permissionRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialogInterface, int i)
			{
				switch (i)
				{
					case DialogInterface.BUTTON_POSITIVE:
						// open the dialog to allow user to change settings
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package URI opens the write-settings page for this app only.
						intent.setData(Uri.parse("package:com.bradator.garrysandhunewsongs"));
						Audio315596.this.startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						// remove what we have queued
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener canceler = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialogInterface)
			{
				// remove what we have queued
				permissionRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};

		// show dialog for requesting change of settings
		showPermissionDialog(getString(R.string.write_settings_permission_request), listener, canceler);
	}

	private void showToast(String info)
	{
		if (info != null && info.length()>0)
		{
			// One Toast is reused, so quick mode changes replace the message instead of queueing
			// several.
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(info);
				toast.show();
			}
		}
	}

	private void applyThemeColors(int indicatorColor)
	{
		// -1 asks for the primary color from the toolbar theme. If that theme attribute is
		// missing, primaryColor keeps its earlier value.
		if(indicatorColor==-1)
		{
			// get the color from the toolbar theme if the toolbar attr is set
			int toolbarAttr = ThemeUtils.getResourceIdFromAttr(this, R.attr.toolbar_theme);
			if(toolbarAttr!=0)
			{
				indicatorColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, toolbarAttr));
				primaryColor = indicatorColor;
			}
		}
		else
		{
			primaryColor = indicatorColor;
		}

		// the secondary color defaults to the primary color
		int textColor = primaryColor;

		// get the secondary color if the toolbar attr is set
		int toolbarAttr = ThemeUtils.getResourceIdFromAttr(this, R.attr.toolbar_theme);
		// The secondary color is worked out from primaryColor, so primaryColor must be set first;
		// without a toolbar theme the two are equal.
		if(toolbarAttr!=0)
		{
			textColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarAttr), primaryColor);
		}

		secondaryColor = textColor;

		ImageView indicatorImg = (ImageView) findViewById(R.id.play);
		if (indicatorImg != null)
		{
			indicatorImg.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		indicatorImg = (ImageView) findViewById(R.id.pause);
		if (indicatorImg != null)
		{
			indicatorImg.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		// text
		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null)
		{
			tv.setTextColor(primaryColor);
		}
		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null)
		{
			tv.setTextColor(primaryColor);
		}

		// buttons
		indicatorImg = (ImageView) findViewById(R.id.prev);
		if (indicatorImg != null)
		{
			indicatorImg.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		indicatorImg = (ImageView) findViewById(R.id.next);
		if (indicatorImg != null)
		{
			indicatorImg.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		// mode indicators
		indicatorImg = (ImageView) findViewById(R.id.indicator_shuffle);
		if (indicatorImg != null)
		{
			indicatorImg.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		indicatorImg = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicatorImg != null)
		{
			indicatorImg.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		tv = (TextView) findViewById(R.id.time_total);
		if (tv != null)
		{
			tv.setTextColor(primaryColor);
		}
	}

	private void setRingtoneFromItem(int position, int type)
	{
		// only do if external storage is accessible
		String state = Environment.getExternalStorageState();
		// Checks run in order: storage mounted, playlist present, valid index, not a live stream,
		// and telephony for the ringtone type only.
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			// get the selected item
			if (playlist != null)
			{
				AudioItem audioItem = null;
				if(playlist.isValidIndex(position))
				{
					audioItem = playlist.getItem(position);
				}
				if (audioItem != null)
				{
					// we can't set a live stream as a ringtone, notification or alarm
					if (audioItem.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
						return;
					}

					// we can't set a ringtone if there is no telephone
					if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					// start worker intent service to create ringtone and set as ringtone, notification or alarm
					Intent intent = new Intent(this, SetRingtoneService.class);
					// The item, its playlist folder and the RingtoneManager type go to
					// SetRingtoneService; the outcome comes back as a RINGTONE_SET or ERROR
					// broadcast.
					intent.putExtra("com.bradator.garrysandhunewsongs.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.bradator.garrysandhunewsongs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.bradator.garrysandhunewsongs.SetRingtoneService.RINGTONE_TYPE", type);

					startService(intent);
				} else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTimeText(String timeString)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(timeString);
		}
	}

	private void playTrack(int position)
	{
		// set the track index
		if (playlist != null)
		{
			// The playlist cursor moves even without a service, so the list shows the chosen row.
			playlist.setCurrentIndex(position);
		}

		AudioItem item;
		// The item comes from the adapter; recyclerView is set in onCreate, before any click can
		// arrive.
		AudioPlaylistAdapter adapter = (AudioPlaylistAdapter) recyclerView.getAdapter();
		item = adapter != null ? adapter.getItem(position) : null;

		// The whole playlist is given to the service with the shuffle index reset, then the play
		// intent selects the track by index.
		if (item != null && audioService != null)
		{
			// get the playlist
			audioService.setPlaylist(playlist);

			// start with first audio item
			audioService.errorCount = 0;

			audioService.setDisabledByError(false);

			// start the service
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.bradator.garrysandhunewsongs.extra.TRACK_INDEX", position);
			startService(intent);

			// ensure that the View for displaying the track title is looked up again
			trackTitleView = null;

			// The play intent doubles as the bind intent when no service is bound yet;
			// onServiceConnected then updates the view.
			if (!serviceBound)
			{
				serviceBindRequested = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			} else
			{
				refreshServiceState();
			}
		}
	}

	private void setCurrentTimeText(String timeString)
	{
		if(currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if(currentTimeView != null)
		{
			currentTimeView.setText(timeString);
		}
	}

	private static String getAnalyticsEventName()
	{
		// "Audio" lowercased plus "_event" gives "audio_event".
		return ("Audio").toLowerCase() + "_event";
	}

	private String getRingtoneTypeLabel(int type)
	{
		int labelId;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				labelId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				labelId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				labelId = R.string.alarm_sound;
				break;
			default:
				// Only the three RingtoneManager types have labels; any other type throws.
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(labelId);
	}

	/**
	 * Sets the text in the ticker at the top of the screen
	 *
	 * @param text
	 */
	private void setTrackTitleText(String text)
	{
		// statusText is kept even when the view is missing, because it is saved in the bundle and
		// compared with the no_track placeholder.
		statusText = text;

		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}

	private void expandPlaylist()
	{
		Intent intent = new Intent("com.bradator.garrysandhunewsongs.Audio315596.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio315596_PlaylistManager.class);

		// set the expander
		Playlist.Builder builder = new Playlist.Builder(this);
		// The built playlist carries only folder, modes and id; the manager fills its tracks from
		// the resource arrays below.
		builder.folder = "Audio315596/playlist_795942_679314_315596";
		builder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
		builder.shuffleMode = getShuffleModeSetting();
		builder.repeatMode = getRepeatModeSetting();
		builder.playlistId = getClass().getName();

		Playlist playlist = builder.build();
		// The manager reads this static playlist while handling the intent, so it must be set
		// before startService.
		Audio315596_PlaylistManager.setCurrentPlaylist(playlist);

		// use this to generate the playlist entries
		intent.putExtra("com.bradator.garrysandhunewsongs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio315596_track_files);
		intent.putExtra("com.bradator.garrysandhunewsongs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio315596_track_titles);
		intent.putExtra("com.bradator.garrysandhunewsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio315596_track_descriptions);
		intent.putExtra("com.bradator.garrysandhunewsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio315596_track_types);

		// handle the response
		intent.putExtra("com.bradator.garrysandhunewsongs.PlaylistManager.extra.FILENAME", "Audio315596_playlist.json");
		// The expanded list is saved under the same file name loadPlaylist reads. The result
		// arrives as a PLAYLIST_EXPANDED or ERROR broadcast, both of which stop the animation.
		intent.putExtra("com.bradator.garrysandhunewsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		// start searching
		startService(intent);

		// show the refresh animation
		startRefreshAnimation();
	}

	/**
	 * Sets the AudioPlaylistAdapter for the recyclerView
	 */
	private void refreshPlaylistAdapter()
	{
		if (recyclerView == null)
		{
			return;
		}

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new AudioPlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio315596));
		} else
		{
			AudioPlaylistAdapter adapter = (AudioPlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		// restore the saved list position
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int scrollPosition = prefs.getInt(LIST_INDEX, 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(scrollPosition);
			}
		}

		// handle autoplay
		if (playlist != null && audioService != null)
		{
			boolean autoPlay = false;

			if (autoPlayTrack >= 0)
			{
				// Autoplay runs when the service is stopped, or is paused on a list that does not
				// match this one. It never interrupts playback, and the request is used up either
				// way.
				boolean playlistChanged = playlist.isSameList(audioService.getPlaylist());

				// restart if not playing or not yet playing the same playlist
				if (audioService.isStopped() || (audioService.isPaused() && !playlistChanged))
				{
					autoPlay = true;
				}
				// play the specified track
				if (autoPlay)
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayPending)
			{
				boolean playlistChanged = playlist.isSameList(audioService.getPlaylist());

				// restart if not playing or not yet playing the same playlist
				if (audioService.isStopped() || (audioService.isPaused() && !playlistChanged))
				{
					autoPlay = true;
				}
				// play the first track
				if (autoPlay)
				{
					// Without a bound service nothing runs here; onServiceConnected handles the
					// pending autoplay instead.
					playTrack(0);
				}
			} else
			{
				// nothing to autoplay
				return;
			}

			autoPlayPending = false;
		}
	}

	/**
	 * Shuffle and repeat modes live in this named file; the list position uses the activity's own
	 * getPreferences file.
	 */
	private SharedPreferences getPlayerPreferences()
	{
		return getSharedPreferences("com.bradator.garrysandhunewsongs.AudioActivity", MODE_PRIVATE);
	}

	private Playlist.RepeatMode getRepeatModeSetting()
	{
		Playlist.RepeatMode mode = null;

		// get the mode from the preferences
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null)
		{
			// Stored as the enum name; valueOf throws for an unknown name. OFF is the default.
			String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(modeName);
		}

		// get the mode from the playlist
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.repeatMode;
			} else if (audioService != null)
			{
				mode = audioService.getRepeatMode();
			} else
			{
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	private Playlist.ShuffleMode getShuffleModeSetting()
	{
		Playlist.ShuffleMode mode = null;

		// get the mode from the preferences
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null)
		{
			// Stored as the enum name; valueOf throws for a name no longer in ShuffleMode.
			// SEQUENTIAL is the default when nothing is stored.
			String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(modeName);
		}

		// get the mode from the playlist
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			} else if (audioService != null)
			{
				mode = audioService.getShuffleMode();
			} else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	private void savePlaylistState()
	{
		if(layoutManager != null)
		{
			// get the index of the first visible view
			int scrollPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION, for example with an empty list, is stored as 0.
			if (scrollPosition == RecyclerView.NO_POSITION)
			{
				scrollPosition = 0;
			}

			// update the preferences
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt(LIST_INDEX, scrollPosition);

					if (playlist != null)
					{
						// Stored as the enum name next to the current index in the activity's own
						// preferences, not the player preferences file.
						editor.putString(PLAYER_STATE, playlist.playbackState.name());
						editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Calculates whether the playing playlist matches this one
	 *
	 * @return
	 */
	private boolean isPlaylistPlaying()
	{
		// True only when the bound service's playlist matches the shown one; it says nothing about
		// whether audio is playing.
		boolean playlistChanged = (audioService != null && playlist != null && playlist.isSameList(audioService.getPlaylist()));
		return playlistChanged;
	}

	private boolean canWriteSettings()
	{
		// Before Android M, WRITE_SETTINGS is granted at install time; Settings.System.canWrite
		// exists from API 23.
		return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this));
	}

	private boolean hasTelephony()
	{
		boolean hasTelephony = true;
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE turns it
		// off.
		if (tm != null)
		{
			if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
			{
				hasTelephony = false;
			}
		}

		return hasTelephony;
	}

	/**
	 * With no menu item yet, refreshAnimating stays true so onCreateOptionsMenu can start the
	 * animation later.
	 */
	private void startRefreshAnimation()
	{
		// spinning refresh indicator
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
		}
		refreshAnimating = (refreshMenuItem == null);
	}

	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshAnimating = false;
	}

	/**
	 * Updates the player controls from the service. The seek bar is looked up again on every call,
	 * and nothing is done when the layout has none.
	 */
	private void refreshServiceState()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null)
		{
			return;
		}

		// Live controls are shown only while the service plays this playlist; otherwise everything
		// is reset to the idle display.
		if (audioService != null && isPlaylistPlaying())
		{
			seekBar.setEnabled(true);

			if (audioService.isTrackLoaded())
			{
				// set the seek bar maximum
				seekBar.setMax(audioService.getDuration());

				// set the title text if necessary
				if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
				{
					// The title is replaced only when it still shows the placeholder or has no
					// view yet, so a newer broadcast text is not overwritten.
					setTrackTitleText(audioService.getNowPlayingText());
				}

				// set the elapsed time text
				int seekPosition = audioService.getCurrentPosition();
				String timeString;
				// -1 from the service means no position is known and is shown as 0:00.
				if (seekPosition != -1)
				{
					seekBar.setProgress(seekPosition);
					timeString = TimeFormat.format(seekPosition);
				} else
				{
					seekBar.setProgress(0);
					timeString = "0:00";
				}
				setCurrentTimeText(timeString);

				int totalTime = audioService.getDuration();
				timeString = (totalTime != -1 ? TimeFormat.format(totalTime) : "0:00");
				setTotalTimeText(timeString);

				// create a runnable to update seek progress
				if (audioService.isPlaying())
				{
					// Starts the one-second progress loop; progressRunnable reschedules itself
					// only while playing.
					seekBar.postDelayed(progressRunnable, 1000);
				}
			} else
			{
				// service is running but has no playing track
				seekBar.setProgress(0);
			}

			// set the seekbar change listener
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					// Only user drags seek; progress set by code also fires this listener and must
					// not seek.
					if (fromUser)
					{
						// call if service is bound
						if (audioService != null)
						{
							// set the seek position
							if (isPlaylistPlaying())
							{
								audioService.seekTo(progress);
							}

							// set the displayed time
							setCurrentTimeText(TimeFormat.format(progress));
						}
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar)
				{
					// nothing to do
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar)
				{
					// nothing to do
				}
			});

			// update the Play/Pause/Stop buttons status
			updatePlayPauseButtons(audioService.isPlaying());
		} else
		{
			// not playing
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);

			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitleText(getString(R.string.no_track));

			// stop blinking
			stopBlinking();

			// Rows are redrawn so no row still looks active after playback of this list ends.
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * The playlist is handed to the manager through a static field before the save intent is sent.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.bradator.garrysandhunewsongs.Audio315596.PlaylistManager.action.SAVE", null, this, Audio315596_PlaylistManager.class);
		intent.putExtra("com.bradator.garrysandhunewsongs.PlaylistManager.extra.FILENAME", "Audio315596_playlist.json");
		Audio315596_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void stopBlinking()
	{
		// stop any pause blinking if any
		if (blinkController != null && currentTimeView != null)
		{
			blinkController.stop();
			// Visibility is restored because stopping may happen while the blink has the view
			// hidden.
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Negative positions are ignored so a click without a row position cannot start playback.
	 */
	@Override
	public void onItemClick(int position)
	{
		if (position < 0)
		{
			return;
		}

		// start playback
		playTrack(position);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null)
			{
				menu.setHeaderTitle(audioItem.title);
				// The menu group id encodes the action and the item id encodes the row position.
				// Groups 1–3 are also the ringtone types used in startRingtoneSetting, 4 is share
				// and 6 is track info.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone option is offered only on devices with telephony; setRingtoneFromItem
			// refuses it there as well.
			if (ringtoneMenuEnabled && hasTelephony())
			{
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled)
			{
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled)
			{
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio315596_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return ("Audio");
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		switch (requestCode)
		{
			// 50 is the request code used to open the write-settings screen. If writing is now
			// allowed, the queued ringtone request is carried out.
			case 50:
				if (canWriteSettings())
				{
					// can proceed with request to set the ringtone if we have been queued
					if (permissionRequestCode != -1 && pendingTrackIndex != -1)
					{
						startRingtoneSetting(permissionRequestCode, pendingTrackIndex);
					}
				} else
				{
					// remove what we have queued if the user did not grant permission
					permissionRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View v)
	{
		if (v == null)
		{
			return;
		}

		switch (v.getId())
		{
			case R.id.play:
				if (audioService != null)
				{
					// service might not be initialized
					audioService.setPlaylist(playlist);

					audioService.errorCount = 0;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Plays from the playlist's current index, so prev/next pressed while idle
					// choose where playback starts.
					int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.bradator.garrysandhunewsongs.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.bradator.garrysandhunewsongs.extra.PLAYER_TYPE", 0);
					startService(intent);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
				break;
			case R.id.pause:
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, Audio315596.this, audioService.getClass());
					Audio315596.this.startService(intent);
				}
				break;
			case R.id.stop:
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, Audio315596.this, audioService.getClass());
					Audio315596.this.startService(intent);
				}
				break;
			// When the service is not on this playlist, prev and next only move the playlist's
			// cursor and redraw the rows.
			case R.id.prev:
				if (isPlaylistPlaying())
				{
					Intent intent = new Intent(audioService.getPreviousAction(), null, Audio315596.this, audioService.getClass());
					Audio315596.this.startService(intent);
				} else
				{
					if (playlist != null)
					{
						playlist.moveToPrevious();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					} else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
			case R.id.next:
				if (isPlaylistPlaying())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, Audio315596.this, audioService.getClass());
					Audio315596.this.startService(intent);
				} else
				{
					if (playlist != null)
					{
						playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					} else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
			case R.id.indicator_shuffle:
				Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;
			case R.id.indicator_repeat:
				Playlist.RepeatMode repeatMode = getRepeatModeSetting();
				// Each tap moves the repeat mode one step: OFF to ONE_TRACK to ALL_TRACKS and back
				// to OFF.
				switch (repeatMode)
				{
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
				break;
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id carries the row position set in onCreateItemContextMenu; -1 is passed to super.
		int position = item.getItemId();
		if (position == -1)
		{
			return super.onContextItemSelected(item);
		}

		// handle the context menu choice
		Intent intent;
		switch (item.getGroupId())
		{
			case 4:
				// share
				if (shareMenuEnabled)
				{
					// share this
					intent = null;
					if (playlist != null)
					{
						AudioItem itemToShare = playlist.getItem(position);
						if (itemToShare != null)
						{
							String info = buildNowPlayingText(itemToShare);

							// Falls back to a share text that names the app when the item gives no
							// text.
							if (info.length() == 0)
							{
								info = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, info);
						} else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null)
					{
						startActivity(intent);
					}
				}

				return true;

			case 1:
				// ringtone
				if (ringtoneMenuEnabled)
				{
					if (canWriteSettings())
					{
						startRingtoneSetting(1, position);
					} else
					{
						// ask the user to allow writing settings
						requestWriteSettingsPermission(1, position);
					}
				}
				return true;
			case 2:
				// notification sound
				if (notificationMenuEnabled)
				{
					if (canWriteSettings())
					{
						startRingtoneSetting(2, position);
					} else
					{
						// ask the user to allow writing settings
						requestWriteSettingsPermission(2, position);
					}
				}
				return true;
			case 3:
				// alarm sound
				if (alarmMenuEnabled)
				{
					if (canWriteSettings())
					{
						startRingtoneSetting(3, position);
					} else
					{
						// ask the user to allow writing settings
						requestWriteSettingsPermission(3, position);
					}
				}
				return true;
			case 6:
				// track info
				if (playlist != null)
				{
					AudioItem trackItem = playlist.getItem(position);
					if (trackItem != null)
					{
						// Both kinds of item show the wait dialog; onPrepareDialog picks the
						// lookup from the item type.
						boolean isLiveStream = (trackItem.type.isLiveStream());
						if (isLiveStream)
						{
							// get info from Shoutcast
							pendingItem = trackItem;
							showDialog(3);
						} else
						{
							// get info from embedded metadata
							pendingItem = trackItem;
							showDialog(3);
						}
					}
				}
				return true;
			case 13:
				// cancel the download
				if (this.playlist != null && this.audioCacheService != null)
				{
					AudioItem itemToRemove = this.playlist.getItem(position);
					if(itemToRemove!=null)
					{
						this.audioCacheService.cancelDownload(itemToRemove.uri);
						return true;
					}
				}
				return true;
			case 14:
			case 15:
				playTrack(position);
				break;
			case 11:
				// download and play
				if (this.playlist != null)
				{
					AudioItem playItem = this.playlist.getItem(position);
					if (playItem != null && playItem.isDownloadable() && !playItem.type.isLiveStream())
					{
						// Each PendingIntent gets its own request code. PendingIntents that differ
						// only in extras are treated as the same one, so a shared code would make
						// later downloads reuse the first track's play intent.
						int downloadId = RequestIdGenerator.nextId();

						Playlist playingPlaylist = this.playlist;

						String title = playItem.title;
						Intent playIntent = new Intent("com.bradator.garrysandhunewsongs.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.bradator.garrysandhunewsongs.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.bradator.garrysandhunewsongs.extra.PLAYER_TYPE", 0);
						if (playingPlaylist != null)
						{
							playIntent.putExtra("com.bradator.garrysandhunewsongs.extra.PLAYLIST_ID", playingPlaylist.playlistId);
						}
						String prefix = Audio315596_PlaylistManager.getActionPrefix();
						playIntent.putExtra("com.bradator.garrysandhunewsongs.extra.PLAYLIST_MANAGER_PREFIX", prefix);
						if (title != null && !title.isEmpty())
						{
							playIntent.putExtra("com.bradator.garrysandhunewsongs.extra.TITLE", title);
						}
						Intent playlistIntent = Audio315596_PlaylistManager.createLoadIntent(this, "Audio315596_playlist.json");
						PendingIntent playlistPendingIntent = PendingIntent.getService(this, RequestIdGenerator.nextId(), playlistIntent, 0);
						playIntent.putExtra("com.bradator.garrysandhunewsongs.extra.PLAYLIST_LOAD_INTENT", playlistPendingIntent);

						PendingIntent pendingIntent = PendingIntent.getService(this, downloadId, playIntent, 0);
						if (pendingIntent != null)
						{
							// With no cache service connected, the download request and its play
							// intent go to AudioCacheService as an intent instead.
							if (audioCacheService != null)
							{
								// download and play the track
								audioCacheService.download(playItem.uri, false, true, pendingIntent);
							} else
							{
								// pass the intent to the service to play once the track is downloaded
								intent = new Intent("com.bradator.garrysandhunewsongs.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.bradator.garrysandhunewsongs.extra.FROM_URI", playItem.uri);
								intent.putExtra("com.bradator.garrysandhunewsongs.extra.AUTOPLAY", true);
								intent.putExtra("com.bradator.garrysandhunewsongs.extra.AUTOPLAY_INTENT", pendingIntent);
								this.startService(intent);
							}
							break;
						} else
						{
							// show an error
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				return true;
			case 12:
				// add to the download queue
				if (this.playlist != null)
				{
					AudioItem downloadItem = this.playlist.getItem(position);
					if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream())
					{
						if (this.audioCacheService != null)
						{
							// add to queue
							this.audioCacheService.queueDownload(downloadItem.uri);
						} else
						{
							intent = new Intent("com.bradator.garrysandhunewsongs.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.bradator.garrysandhunewsongs.extra.FROM_URI", downloadItem.uri);
							intent.putExtra("com.bradator.garrysandhunewsongs.extra.AUTOPLAY", false);
							this.startService(intent);
						}
					}
				}
				return true;
			case 19:
				// delete from the cache
				if (this.playlist != null)
				{
					AudioItem itemToRemove = this.playlist.getItem(position);
					if (itemToRemove != null)
					{
						if (this.audioCacheService != null)
						{
							// remove from cache
							this.audioCacheService.deleteItem(itemToRemove.uri);
						} else
						{
							intent = new Intent("com.bradator.garrysandhunewsongs.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.bradator.garrysandhunewsongs.extra.FROM_URI", itemToRemove.uri);
							this.startService(intent);
						}
					}
				}
				return true;
			case 16:
				// pause the track if it is the current one
				if (audioService != null && playlist != null)
				{
					// Acts only when this playlist is the one in the service and the row is its
					// current track.
					boolean playlistChanged = (playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
					if (playlistChanged)
					{
						audioService.errorCount = 0;
						audioService.setDisabledByError(false);

						// pause the service
						intent = new Intent(audioService.getPauseAction(), null, Audio315596.this, audioService.getClass());
						Audio315596.this.startService(intent);
					}
				}
				return true;
			case 17:
				// stop the track if it is the current one
				if (audioService != null && playlist != null)
				{
					boolean playlistChanged = (playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
					if (playlistChanged)
					{
						audioService.errorCount = 0;
						audioService.setDisabledByError(false);

						// stop the service
						intent = new Intent(audioService.getStopAction(), null, Audio315596.this, audioService.getClass());
						Audio315596.this.startService(intent);
					}
				}
				return true;
			case 18:
				// clear the playback progress
				if (audioService != null && playlist != null)
				{
					boolean clearedProgress = false;
					// The current track is seeked to 0 and its saved progress reset. Any other row
					// only has its saved progress reset, which needs the cache service.
					boolean playlistChanged = (playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
					if (playlistChanged)
					{
						audioService.errorCount = 0;
						audioService.setDisabledByError(false);

						// restart the service at zero
						audioService.seekTo(0);

						if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getUri(position), 0);
						}

						clearedProgress = true;
					} else
					{
						if (audioCacheService != null)
						{
							// clear progress for position being played
							audioCacheService.setProgress(playlist.getUri(position), 0);

							clearedProgress = true;
						}
					}
					if (clearedProgress)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;
			default:
				return super.onContextItemSelected(item);
		}

		getAnalyticsEventName();
		getActivityTitleForAnalytics();

		return true;
	}

	/**
	 * Order matters: views and listeners first, then saved state, then the playlist (whose adapter
	 * needs recyclerView), then theme colors on the inflated controls.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// get the local broadcast manager
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio315596_activity_title);

		// inflate the music controls
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated root keeps the id from its own layout.
			stub.setInflatedId(View.NO_ID);
			View inflatedView = stub.inflate();
			if (inflatedView == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		// set our click listeners
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		// get the next track on prev/next buttons tap
		ImageButton btn;
		btn = (ImageButton) findViewById(R.id.prev);
		if (btn != null)
		{
			btn.setOnClickListener(this);
		}
		btn = (ImageButton) findViewById(R.id.next);
		if (btn != null)
		{
			btn.setOnClickListener(this);
		}

		btn = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (btn != null)
		{
			btn.setOnClickListener(this);
		}
		btn = (ImageButton) findViewById(R.id.indicator_repeat);
		if (btn != null)
		{
			btn.setOnClickListener(this);
		}
		btn = (ImageButton) findViewById(R.id.stop);
		if (btn != null)
		{
			btn.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		// set the layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Resolved once and passed to AppInfo.getAppName when share text falls back to the app name.
		if (themeColor == -1)
		{
			themeColor = AppInfo.getAppNameResId(this);
		}

		boolean restoring = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			lastBadUrl = savedInstanceState.getString(LAST_BAD_HTML);
			pendingItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			// A parcelled pending item means the activity was recreated during a track-info
			// lookup; onCreate then loads the playlist with no age limit.
			restoring = (pendingItem != null);

			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

			// show the progress
			statusText = savedInstanceState.getString(STATUS_TEXT);
			if (statusText != null)
			{
				setTrackTitleText(statusText);
			}

			// update the flag for making the action always show/hide
			refreshAnimating = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);

			// need a refresh button?
			needRefresh = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);

			// show or hide the refresh button based on whether we can expand
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		}

		// read intent parameters
		Intent intent = getIntent();
		if (intent != null)
		{
			// get track to autoplay on start of playback
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}

		// Autoplay of the first track is never requested here; only an explicit AutoPlayTrack
		// extra starts playback.
		autoPlayPending = false;

		// When the manager has no playlist in memory, an expandable list is loaded from its JSON
		// file and a fixed list is built from the resource arrays at once.
		if (!Audio315596_PlaylistManager.isLoading(this))
		{
			// the manager has no playlist, check whether this one can be expanded
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio315596_track_types, R.array.Audio315596_track_files);
			if (playlistExpandable)
			{
				needRefresh = true;

				// load the playlist from JSON file
				long maxAge = 0;
				// 86400000 ms is 24 hours, the usual limit on the saved file's age. A restore that
				// is showing or fetching track info passes 0 instead.
				if (!showingTrackInfo && !restoring)
				{
					maxAge = MAX_EXPANDER_AGE;
				}
				loadPlaylist(maxAge);
			} else
			{
				// create a playlist based on the arrays and set this in the ListView
				Playlist.Builder builder = new Playlist.Builder(this);
				builder.folder = "Audio315596/playlist_795942_679314_315596";
				Playlist.Builder tracksBuilder = builder.fromResources(this, R.array.Audio315596_track_files, R.array.Audio315596_track_titles, R.array.Audio315596_track_descriptions, R.array.Audio315596_track_types);
				tracksBuilder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
				tracksBuilder.shuffleMode = getShuffleModeSetting();
				tracksBuilder.repeatMode = getRepeatModeSetting();
				tracksBuilder.playlistId = getClass().getName();
				playlist = tracksBuilder.build();

				refreshPlaylistAdapter();
			}
		} else
		{
			// expanding playlist
			if (savedInstanceState == null)
			{
				// After recreation these flags already came from the bundle; only a fresh start
				// works them out again.
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio315596_track_types, R.array.Audio315596_track_files);
				needRefresh = playlistExpandable;
			}

			// if manager is expanding, show refresh
			if (Audio315596_PlaylistManager.isExpanding(this))
			{
				// The refresh item may not exist yet; startRefreshAnimation then sets a flag that
				// onCreateOptionsMenu acts on.
				startRefreshAnimation();
			}
		}

		// we might be playing
		Audio315596.this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// load the content ad
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.showContentAd(this, adLayout);

		// get the display rotation
		Display disp = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (disp != null)
		{
			displayRotation = disp.getRotation();
		}

		// apply the default theme colors
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			// The view is kept so onPrepareDialog can fill it and onSaveInstanceState can read its
			// scroll position; both buttons and cancel clear showingTrackInfo.
			case 2:
				// track info
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
						.setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{

							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{

							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
						.create();

			case 3:
				// show a wait dialog right away
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);

				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling the wait dialog with no task running leaves pendingItem set,
						// so onSaveInstanceState still saves it.
						if (currentInfoTask != null)
						{
							currentInfoTask.cancel(true);
							currentInfoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});

				return progressDialog;
		}

		return super.onCreateDialog(id);
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// show the Share item or not depending on the flag
		if (shareActionEnabled)
		{
			// show the share icon on action bar
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null)
			{
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}

			if (menuItem != null)
			{
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				menuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only while the playlist can be expanded; refreshAnimating holds
		// a start request made before the menu existed.
		if (needRefresh)
		{
			// Save off the refresh menu item for animation later
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (refreshAnimating)
			{
				startRefreshAnimation();
			}
		} else
		{
			// don't need a refresh button, so remove the one that is displayed by default
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.showContentAd(this, adLayout);
	}

	@Override
	protected void onDestroy()
	{
		// Cancelling the running info task keeps its callback from opening dialogs for a finished
		// activity.
		if (currentInfoTask != null)
		{
			currentInfoTask.cancel(true);
			currentInfoTask = null;
		}

		pendingItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;

		switch (item.getItemId())
		{
			case R.id.refresh:
				// save the list position and player state
				savePlaylistState();

				expandPlaylist();

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				// handled is false so super.onOptionsItemSelected also sees these items.
				handled = false;
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;

			case R.id.repeat_mode_off:
				// make sure we have a playlist
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else
				{
					handled = false;
				}
				break;

			case R.id.repeat_mode_single:
				// make sure we have a playlist
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else
				{
					handled = false;
				}
				break;

			case R.id.repeat_mode_all:
				// make sure we have a playlist
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else
				{
					handled = false;
				}
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			case R.id.stop:
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, Audio315596.this, audioService.getClass());
					Audio315596.this.startService(intent);
				}
				break;

			case R.id.share:
				// send a text/plain intent
				String info = "";
				if(audioService != null && audioService.isTrackLoaded())
				{
					// use the now playing text and the URI of the playing item
					String trackTitle = audioService.getNowPlayingText();
					// The service's now-playing text is used unless it is empty or the no_track
					// placeholder. Otherwise the playlist's current item is used, and the app name
					// as a last resort.
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
					{
						info = getString(R.string.listening_to, trackTitle);
					}

					AudioItem trackItem = audioService.getCurrentItem();
					if (trackItem != null && trackItem.hasShareableUri())
					{
						if (info.length() > 0)
						{
							info += " ";
						}

						String channelUri = trackItem.uri;
						info += channelUri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex()!=-1)
				{
					info = buildNowPlayingText(playlist.getCurrentItem());
				}

				// With no track at all, the share text still names the app, so the intent never
				// carries empty text.
				if (info.length() == 0)
				{
					info = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, info);

				startActivity(shareIntent);
				break;

			default:
				handled = false;
				break;
		}

		return (handled || super.onOptionsItemSelected(item));
	}

	/**
	 * Saving on every pause keeps the scroll position even if the process is killed while in the
	 * background.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		// save the scroll position
		savePlaylistState();

		// reset the retained flag
		Audio315596.this.retainedInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, final Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case 2:
				// track info
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (tv != null)
					{
						tv.setText((trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title)));
					}

					// artist
					View labelHeadingView = trackInfoView.findViewById(R.id.artist_heading);
					View headingView = trackInfoView.findViewById(R.id.artist_line);
					TextView labelTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					// Each optional section (heading, divider line and text) is shown only when
					// its text is non-empty, so leftover values from a previous item must be reset
					// to empty, not kept.
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (labelHeadingView != null)
						{
							labelHeadingView.setVisibility(View.VISIBLE);
						}
						if (headingView != null)
						{
							headingView.setVisibility(View.VISIBLE);
						}
						if (labelTextView != null)
						{
							labelTextView.setText(trackInfoArtist);
							labelTextView.setVisibility(View.VISIBLE);
						}
					} else
					{
						if (labelHeadingView != null)
						{
							labelHeadingView.setVisibility(View.GONE);
						}
						if (headingView != null)
						{
							headingView.setVisibility(View.GONE);
						}
						if (labelTextView != null)
						{
							labelTextView.setVisibility(View.GONE);
						}
					}

					// album
					labelHeadingView = trackInfoView.findViewById(R.id.album_heading);
					headingView = trackInfoView.findViewById(R.id.album_line);
					labelTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (labelHeadingView != null)
						{
							labelHeadingView.setVisibility(View.VISIBLE);
						}
						if (headingView != null)
						{
							headingView.setVisibility(View.VISIBLE);
						}
						if (labelTextView != null)
						{
							labelTextView.setText(trackInfoAlbum);
							labelTextView.setVisibility(View.VISIBLE);
						}
					} else
					{
						if (labelHeadingView != null)
						{
							labelHeadingView.setVisibility(View.GONE);
						}
						if (headingView != null)
						{
							headingView.setVisibility(View.GONE);
						}
						if (labelTextView != null)
						{
							labelTextView.setVisibility(View.GONE);
						}
					}

					// year
					labelHeadingView = trackInfoView.findViewById(R.id.year_heading);
					headingView = trackInfoView.findViewById(R.id.year_line);
					labelTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (labelHeadingView != null)
						{
							labelHeadingView.setVisibility(View.VISIBLE);
						}
						if (headingView != null)
						{
							headingView.setVisibility(View.VISIBLE);
						}
						if (labelTextView != null)
						{
							labelTextView.setText(trackInfoYear);
							labelTextView.setVisibility(View.VISIBLE);
						}
					} else
					{
						if (labelHeadingView != null)
						{
							labelHeadingView.setVisibility(View.GONE);
						}
						if (headingView != null)
						{
							headingView.setVisibility(View.GONE);
						}
						if (labelTextView != null)
						{
							labelTextView.setVisibility(View.GONE);
						}
					}

					// Shoutcast
					labelHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					headingView = trackInfoView.findViewById(R.id.shoutcast_line);
					labelTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (labelHeadingView != null)
						{
							labelHeadingView.setVisibility(View.VISIBLE);
						}
						if (headingView != null)
						{
							headingView.setVisibility(View.VISIBLE);
						}
						if (labelTextView != null)
						{
							labelTextView.setText(trackInfoShoutcast);
							labelTextView.setVisibility(View.VISIBLE);
						}
					} else
					{
						if (labelHeadingView != null)
						{
							labelHeadingView.setVisibility(View.GONE);
						}
						if (headingView != null)
						{
							headingView.setVisibility(View.GONE);
						}
						if (labelTextView != null)
						{
							labelTextView.setVisibility(View.GONE);
						}
					}

					// description
					labelHeadingView = trackInfoView.findViewById(R.id.description_heading);
					headingView = trackInfoView.findViewById(R.id.description_line);
					labelTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (labelHeadingView != null)
						{
							labelHeadingView.setVisibility(View.VISIBLE);
						}
						if (headingView != null)
						{
							headingView.setVisibility(View.VISIBLE);
						}
						if (labelTextView != null)
						{
							labelTextView.setText(trackInfoDescription);
							labelTextView.setVisibility(View.VISIBLE);

							// scroll to the last position
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// Posted so the scroll runs after the dialog has been laid out;
								// trackInfoScrollY is 0 for a new item and the saved value after
								// recreation.
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else
					{
						if (labelHeadingView != null)
						{
							labelHeadingView.setVisibility(View.GONE);
						}
						if (headingView != null)
						{
							headingView.setVisibility(View.GONE);
						}
						if (labelTextView != null)
						{
							labelTextView.setVisibility(View.GONE);
						}
					}
				}
				break;

			// Prepares the wait dialog and starts the lookup that fills in track info. Live
			// streams are queried over the network; other items are read from their own metadata.
			case 3:
				// waiting for track info
				if (pendingItem != null)
				{
					boolean isNetworkItem = (pendingItem.type.isLiveStream());
					if (isNetworkItem)
					{
						// check if the specified URL was the one which was not working
						final AudioItem fPendingItem = pendingItem;
						// A stream URL that gave no metadata last time is not queried again; its
						// info is shown without stream statistics.
						boolean isNewBadUrl = isNewBadUrl(fPendingItem.uri);
						if (isNewBadUrl)
						{
							pendingItem = fPendingItem;
							TrackInfoTask.Callback callbacks = new TrackInfoTask.Callback()
							{
								@Override
								public void onTrackInfo(final StreamInfo result)
								{
									// The empty result is compared by reference, so only the
									// shared StreamInfo.empty() instance or null counts as a
									// failure.
									if (result == null || result == StreamInfo.empty())
									{
										// remember the URL that gave no metadata
										lastBadUrl = fPendingItem.uri;
									}

									showTrackInfo(fPendingItem, result);
								}
							};
							ShoutcastStatusTask statusTask = new ShoutcastStatusTask(callbacks);
							currentInfoTask = statusTask;
							statusTask.execute(new String[]{fPendingItem.uri});
						} else
						{
							// last bad URL is current URL - show the track info without metadata
							showTrackInfo(fPendingItem, StreamInfo.empty());
						}
					} else
					{
						final AudioItem fPendingItem = this.pendingItem;

						TrackInfoTask.Callback taskCallback = new TrackInfoTask.Callback()
						{
							@Override
							public void onTrackInfo(final StreamInfo trackInfo)
							{
								// clear these to allow garbage collection
								currentInfoTask = null;
								pendingItem = null;

								// The callback may run off the main thread, so dialog work is
								// posted to the handler.
								if (handler != null)
								{
									handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											// dismiss the progress indicator
											removeDialog(3);

											// show the track info
											trackInfoTitle = fPendingItem.title;
											trackInfoArtist = (trackInfo != null ? trackInfo.artist : "");
											trackInfoAlbum = (trackInfo != null ? trackInfo.album : "");
											trackInfoYear = (trackInfo != null ? trackInfo.year : "");
											// These fields are cleared for local items so the
											// dialog hides the stream section instead of showing
											// text left from an earlier stream.
											trackInfoShoutcast = "";
											trackInfoDescription = fPendingItem.description;
											trackInfoScrollY = 0;

											showingTrackInfo = true;
											showDialog(2);
										}
									});
								}
							}
						};
						if (fPendingItem.isAsset())
						{
							AssetTrackInfoTask assetTask = new AssetTrackInfoTask(taskCallback);
							currentInfoTask = assetTask;
							AssetFileDescriptor assetFileDescriptor;
							try
							{
								String fileName = fPendingItem.uri;
								String folder = playlist.folder;
								// Asset paths are relative to the playlist folder. For example,
								// folder "Audio315596/playlist_795942_679314_315596" and URI
								// "a.mp3" give "Audio315596/playlist_795942_679314_315596/a.mp3".
								if (folder != null && !"".equals(folder))
								{
									fileName = folder + "/" + fileName;
								}

								// openFd throws IOException when the asset is missing or stored
								// compressed; the catch below then removes the wait dialog and shows an error.
								assetFileDescriptor = getAssets().openFd(fileName);
								assetTask.execute(new AssetFileDescriptor[]{assetFileDescriptor});
							} catch (IOException e)
							{
								e.printStackTrace();
								currentInfoTask = null;
								pendingItem = null;

								if (handler != null)
								{
									handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											// dismiss the progress indicator
											removeDialog(3);
										}
									});
									handler.post(new Audio315596ShowErrorRunnable(this));
								}
							}
						} else
						{
							LocalMetadataTask localTask = new LocalMetadataTask(taskCallback);
							currentInfoTask = localTask;
							localTask.execute(new String[]{fPendingItem.uri});
						}
					}
				} else
				{
					// nothing is pending, clear the progress indicator
					if (handler != null)
					{
						// This runs inside onPrepareDialog while dialog 3 is being shown, so
						// removal is posted to run after that.
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								// dismiss the progress indicator
								removeDialog(3);
							}
						});
					}
				}
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// set up shuffle menu item
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null)
		{
			SubMenu subMenu = shuffleMenuItem.getSubMenu();
			if (subMenu != null)
			{
				Playlist.ShuffleMode mode = getShuffleModeSetting();
				MenuItem modeItem = subMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (modeItem != null)
				{
					modeItem.setChecked(true);
				}
			}
		}

		// set up repeat menu item
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null)
		{
			SubMenu subMenu = repeatMenuItem.getSubMenu();
			if (subMenu != null)
			{
				Playlist.RepeatMode mode = getRepeatModeSetting();
				int idToFind;

				switch (mode)
				{
					case OFF:
						idToFind = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						idToFind = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						idToFind = R.id.repeat_mode_all;
						break;
					default:
						idToFind = R.id.repeat_mode_off;
				}

				MenuItem modeItem = subMenu.findItem(idToFind);
				if (modeItem != null)
				{
					modeItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Request codes 1–3 are the ringtone types passed as request codes by
		// startRingtoneSetting. The queued index is cleared whether permission was granted or
		// denied.
		switch(requestCode)
		{
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// permission was granted, set ringtone
					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// permission was granted, set notification sound
					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// permission was granted, set alarm sound
					setRingtoneFromItem(pendingTrackIndex,RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// remove what we have queued
		permissionRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdHelper.resetContentAd();

			PlaylistStatus status = Audio315596_PlaylistManager.getStatus(this);
			// After a restart, an expanded list is expanded again, and a saved one is reloaded
			// with the 24-hour limit.
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(MAX_EXPANDER_AGE);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState)
	{
		super.onRestoreInstanceState(inState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();

	}

	/**
	 * Marks that the activity is recreated for a configuration change; onPause clears the flag
	 * again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		Audio315596.this.retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Save UI state changes to the savedInstanceState.
		// This bundle will be passed to onCreate if the process is
		// killed and restarted.
		super.onSaveInstanceState(outState);

		// the pending info item
		if (pendingItem != null)
		{
			// Saved so a recreated activity can restart the lookup and tell onCreate it is
			// restoring.
			outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
		}

		// save the last bad HTML
		outState.putString(LAST_BAD_HTML, lastBadUrl);

		// save the showing track info flag
		outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

		// save the current track info description scroll position
		if (showingTrackInfo && trackInfoView != null)
		{
			// The scroll offset is read from the live dialog only while it is shown; otherwise the
			// last stored value is still saved.
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

		// show progress on action button going forward
		outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, refreshAnimating);

		// need a refresh button?
		outState.putBoolean(NEED_REFRESH_ACTION, needRefresh);

		// save whether refresh button should still be visible based on whether we can still expand
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

		// save the status text displayed in the title TextView
		outState.putString(STATUS_TEXT, statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// get the player type
		playerType = PodcastPreferences.getPlayerType(this);

		// bind the audio playback service
		if (!serviceBound && !serviceBindRequested)
		{
			// Set before binding so a second onStart while the bind is pending does not bind
			// again; onStop resets it only once bound.
			serviceBindRequested = true;
			Intent intent = new Intent("com.bradator.garrysandhunewsongs.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.bradator.garrysandhunewsongs.extra.PLAYER_TYPE", 0);
			Audio315596.this.bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// register our listeners
		if (audioServiceReceiver == null)
		{
			// create a filter that captures the broadcast we are interested in
			IntentFilter intentFilter = new IntentFilter("com.bradator.garrysandhunewsongs.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.bradator.garrysandhunewsongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.bradator.garrysandhunewsongs.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.bradator.garrysandhunewsongs.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.bradator.garrysandhunewsongs.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			// Receivers are created only when null and nulled on unregister in onStop, so each one
			// is registered at most once per start/stop cycle.
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (audioCacheServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.bradator.garrysandhunewsongs.AudioCache.broadcast.LOADED");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
		}

		if(setRingtoneReceiver == null)
		{
			// create a filter that captures the broadcast we are interested in
			IntentFilter intentFilter = new IntentFilter("com.bradator.garrysandhunewsongs.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.bradator.garrysandhunewsongs.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		// register for broadcasts
		if (playlistManagerReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.bradator.garrysandhunewsongs.Audio315596.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.bradator.garrysandhunewsongs.Audio315596.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.bradator.garrysandhunewsongs.Audio315596.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.bradator.garrysandhunewsongs.Audio315596.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.bradator.garrysandhunewsongs.Audio315596.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// initialize the view
		refreshServiceState();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// An expanded list the manager has not saved yet is written out before the activity goes
		// to the background.
		if (playlistExpandable && !Audio315596_PlaylistManager.isSaving(this))
		{
			// save the playlist if it was expanded
			savePlaylist();
		}

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}
		unbindService(cacheConnection);

		// Unbinding drops the service connection; audioService itself is cleared only in
		// onDestroy.
		if (serviceBound || serviceBindRequested)
		{
			// unbind from the audio playback service
			Audio315596.this.unbindService(playbackConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		// unregister listeners
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (audioCacheServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Cleared so the next start looks these views up again instead of keeping references
		// across the stop.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchBackground, int swatchText)
	{
		// -1 means no background color is available; the text color is still passed on, and -1
		// there again means "use the toolbar theme".
		if (swatchBackground != -1)
		{
			toolbarColor = swatchBackground;

			LinearLayout musicContainer = (LinearLayout) findViewById(R.id.music_controls);
			if (musicContainer != null)
			{
				musicContainer.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(swatchText);
	}

	@Override
	protected void onUserLeaveHint()
	{

	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if ("com.bradator.garrysandhunewsongs.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			} else if ("com.bradator.garrysandhunewsongs.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if ("com.bradator.garrysandhunewsongs.Audio315596.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// update the service playlist if the service has no playlist or is playing this one
				boolean updateServicePlaylist = true;
				// This check must run before playlist is replaced below, because it compares the
				// service with the list being replaced. The service is updated only when it has no
				// list or is playing this one.
				if (audioService == null)
				{
					updateServicePlaylist = false;
				} else
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist != null && !servicePlaylist.isSameList(playlist))
					{
						updateServicePlaylist = false;
					}
				}

				// get the repeat and shuffle modes from the preferences
				Playlist.RepeatMode repeatMode = getRepeatModeSetting();
				// Shuffle and repeat come from preferences, not from the loaded file, so a saved
				// playlist cannot undo a mode the user changed since it was written.
				Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();

				// get the updated playlist from the manager
				Playlist p = Audio315596_PlaylistManager.getCurrentPlaylist();
				if (p != null)
				{
					// The manager hands the playlist over through a static field rather than in
					// the broadcast, so it must be read while handling this action.
					playlist = p;

					// make sure the models keep our shuffle and repeat settings
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Merging runs before the adapter refresh so the rows already show the
					// service's current track and state.
					mergeIntoCurrentPlaylist(playlist);

					// refresh the adapter
					refreshPlaylistAdapter();

					// update the shuffle and repeat modes
					updateShuffleIcon(getShuffleModeSetting());
					updateRepeatIcon(getRepeatModeSetting());

					// save the playlist
					savePlaylist();

					if (updateServicePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}

					// this will update the view if necessary
					refreshServiceState();

					// is something playing?
					if (audioService != null && isPlaylistPlaying())
					{
						// player paused?
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
						{
							// start blinking the time TextView
							if (blinkController != null)
							{
								blinkController.start();
							}
						}
					}
				}
			} else if ("com.bradator.garrysandhunewsongs.Audio315596.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// start playlist expansion
				expandPlaylist();
			} else if ("com.bradator.garrysandhunewsongs.Audio315596.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// update the service playlist if the service has no playlist or is playing this one
				boolean updateServicePlaylist = true;
				if (audioService == null)
				{
					updateServicePlaylist = false;
				} else
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist != null && !servicePlaylist.isSameList(playlist))
					{
						updateServicePlaylist = false;
					}
				}

				// get the repeat and shuffle modes from the preferences
				Playlist.RepeatMode repeatMode = getRepeatModeSetting();
				Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();

				// get the updated playlist from the manager
				Playlist p = Audio315596_PlaylistManager.getCurrentPlaylist();
				if (p != null)
				{
					// Same steps as PLAYLIST_LOADED, but with no save call, because expandPlaylist
					// asks the manager to save after expanding.
					playlist = p;

					// make sure the models keep our shuffle and repeat settings
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					mergeIntoCurrentPlaylist(playlist);

					// refresh the adapter
					refreshPlaylistAdapter();

					// update the shuffle and repeat modes
					updateShuffleIcon(getShuffleModeSetting());
					updateRepeatIcon(getRepeatModeSetting());

					if (updateServicePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
				}

				// stop the spinner
				stopRefreshAnimation();
			} else if ("com.bradator.garrysandhunewsongs.Audio315596.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			} else if ("com.bradator.garrysandhunewsongs.Audio315596.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusStr = intent.getStringExtra("com.bradator.garrysandhunewsongs.PlaylistManager.extra.STATUS");
				if (statusStr != null)
				{
					// valueOf throws IllegalArgumentException for a status name that is not in
					// PlaylistStatus.
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status)
					{
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
					}
				}
			}
		}

		private void mergeIntoCurrentPlaylist(Playlist p)
		{
			if (audioService != null)
			{
				if (p != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist != null)
					{
						// The caller has already set playlist to p, so the matches check below
						// compares the service list with the new list, not with the one it
						// replaces.
						Playlist.validateState();

						// is the service playing the displayed playlist?
						if (!servicePlaylist.matches(playlist))
						{
							// different list, only merge if the service playlist matches the new one
							if (!servicePlaylist.isSameList(p))
							{
								return;
							}

							// The service's own index is trusted only while it still points at the
							// item the service is playing. Otherwise the playing item is searched
							// for in the new list, first as an item and then by its URI.
							int trackIndex = servicePlaylist.getCurrentIndex();
							if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
							{
								// search for the current track
								AudioItem currentItem = audioService.getCurrentItem();
								if (currentItem != null)
								{
									// search for the item in the new list
									int itemIndex = p.indexOf(currentItem);
									if (itemIndex == -1)
									{
										// backup search for current track using the URI
										itemIndex = p.indexOfUri(currentItem.uri);
									}

									trackIndex = itemIndex;
								} else
								{
									trackIndex = -1;
								}
							}

							// If the playing item is not in the new list, the index stays -1 and p
							// keeps whatever current index it loaded with.
							if (p.isValidIndex(trackIndex))
							{
								// set the track index in the new playlist to be the same as in the service playlist
								p.setCurrentIndex(trackIndex);
							}
						}

						// Copying the player state lets the new list report playing or paused the
						// same way as the list it replaces in the service.
						p.playbackState = audioService.getPlaybackState();
					}

					// set the audio service playlist to this playlist
					audioService.setPlaylist(p);
					audioService.errorCount = 0;
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{

		// Registered for LOADED: once the current cache file has loaded, the rows are synced again;
		// the sync started at connect may have run over a map that was still empty.
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (audioCacheService != null && "audio_cache.dat".equals(intent.getStringExtra("com.bradator.garrysandhunewsongs.extra.FILENAME")))
			{
				if (cacheTask != null)
				{
					cacheTask.cancel(true);
				}
				cacheTask = new CacheSyncTask();
				cacheTask.execute();
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Every broadcast is ignored unless the bound service holds a playlist matching the
			// one shown here, so a service playing another list cannot overwrite this screen's
			// title, buttons or seek bar.
			final String action = intent.getAction();

			// music is playing?
			if (!isPlaylistPlaying())
			{
				return;
			}

			if ("com.bradator.garrysandhunewsongs.broadcast.STATE_CHANGED".equals(action))
			{
				String playerStateName = intent.getStringExtra("com.bradator.garrysandhunewsongs.extra.STATE");
				// valueOf throws on a null or unknown state name, so the service must always send
				// the STATE extra with this action.
				AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(playerStateName);

				switch (playerState)
				{
					case Preparing:
						if (audioService != null)
						{
							// set the track info
							setTrackTitleText(audioService.getNowPlayingText());
						}

						// show the pause button
						updatePlayPauseButtons(true);

						// stop any pause blinking if any
						stopBlinking();

						// reset time display
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					case Stopped:
						if (seekBar == null)
						{
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");

						// show the play button
						updatePlayPauseButtons(false);

						// stop any pause blinking if any
						stopBlinking();

						// no track?
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							// Only real track text is cleared; the no_track placeholder stays
							// visible after a stop.
							setTrackTitleText("");
						}
						break;

					case Playing:
						// change display to current track display
						refreshServiceState();

						// show the pause button
						updatePlayPauseButtons(true);

						// stop any pause blinking if any
						stopBlinking();
						break;

					case Paused:
						// show the play button
						updatePlayPauseButtons(false);

						// start any pause blinking if necessary
						if (blinkController != null)
						{
							blinkController.start();
						}
						break;
				}

				// Rows show per-track play state, so every state change redraws the whole list.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			} else if ("com.bradator.garrysandhunewsongs.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int seekPosition = intent.getIntExtra("com.bradator.garrysandhunewsongs.extra.SEEK_POSITION", 0);

					// display the seek position in the seek bar
					seekBar.setProgress(seekPosition);

					// update the time view
					setCurrentTimeText(TimeFormat.format(seekPosition));
				}
			} else if ("com.bradator.garrysandhunewsongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.bradator.garrysandhunewsongs.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0)
				{
					text = getString(R.string.no_track);
				} else
				{
					// While stopped, a new now-playing text blanks the title instead of showing a
					// track that is not playing, unless the placeholder is already shown.
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
					{
						// no track?
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							text = "";
						}
					}
				}
				setTrackTitleText(text);
			} else if ("com.bradator.garrysandhunewsongs.broadcast.TRACK_CHANGED".equals(action))
			{
			} else if ("com.bradator.garrysandhunewsongs.broadcast.ERROR".equals(action))
			{
				String errorString = intent.getStringExtra("com.bradator.garrysandhunewsongs.extra.ERROR_MESSAGE");
				if (errorString != null)
				{
					setTrackTitleText(errorString);
				}
			}
		}
	}

	/**
	 * Runs off the main thread and matches the cache service's records to the playlist and the
	 * player. It returns a Boolean telling onPostExecute whether any record changed.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		@Override
		protected final Object doInBackground(Object[] args)
		{
			boolean anyDownloadsUpdated = false;
			if (playlist != null)
			{
				if (audioCacheService != null)
				{
					boolean validNetwork = CachePrefs.isCacheEnabled();
					boolean expensiveNetwork = CachePrefs.isAutoDownloadEnabled();

					if (audioService != null)
					{
						// are we currently playing this playlist?
						boolean isCurrentPlaylist = playlist.isSameList(audioService.getPlaylist());

						// get the playing item
						AudioItem playingItem;
						// When the service is playing another list, an empty item stands in for
						// the playing item, so no item here counts as playing.
						if (isCurrentPlaylist)
						{
							// get the playing item
							playingItem = audioService.getCurrentItem();
						} else
						{
							// no playing item
							playingItem = AudioItem.empty();
						}

						// get playlist size
						int itemCount = playlist.size();
						for (int playlistPosition = 0; playlistPosition < itemCount; ++playlistPosition)
						{
							// stop if cancelled
							if (isCancelled())
							{
								break;
							}

							// get the item
							AudioItem item = playlist.getItem(playlistPosition);
							if (item == null)
							{
								continue;
							}

							// get the URI
							String from = item.uri;
							boolean isPlayingItem = item.matches(playingItem);

							// is the item in the cache?
							if (audioCacheService.isTracked(from))
							{
								// mark for deletion?
								CacheItem cachedItem = audioCacheService.getItem(from);
								// A kept record loses its keep flag when its file cannot be found
								// at the cache service's path.
								if (cachedItem.keep)
								{
									// check whether the cached file exists
									boolean fileAvailable = false;
									if (validNetwork)
									{
										if (audioCacheService != null)
										{
											if (cachedItem.filePath != null && cachedItem.filePath.length() > 0)
											{
												File file = new File(cachedItem.filePath);
												if (file.exists())
												{
													// there is a file on the sd card having the same name
													fileAvailable = true;
												}
											}
										}
									}

									if (!fileAvailable)
									{
										audioCacheService.setKeep(from, false);
										anyDownloadsUpdated = true;
									}
								} else
								{
									// mark as keep if on SD card
									CacheItem.CacheItemState state = cachedItem.state;
									// A downloaded record that is not kept is either kept, if its
									// file exists, or reset to NONE so it will be downloaded
									// again.
									if (state == CacheItem.CacheItemState.DOWNLOADED)
									{
										// check whether the cached file exists
										boolean fileAvailable = false;
										if (validNetwork)
										{
											if (audioCacheService != null)
											{
												if (cachedItem.filePath != null && cachedItem.filePath.length() > 0)
												{
													File file = new File(cachedItem.filePath);
													if (file.exists())
													{
														// there is a file on the sd card having the same name
														fileAvailable = true;
													}
												}
											}
										}

										if (fileAvailable)
										{
											// keep the file
											audioCacheService.setKeep(from, true);
										} else
										{
											// mark as none, to be re-downloaded
											audioCacheService.setState(from, CacheItem.CacheItemState.NONE);
										}
										anyDownloadsUpdated = true;
									}
								}

								CacheItem.CacheItemState state = cachedItem.state;
								// Queued items are downloaded only when CachePrefs allows
								// downloads. In every other case, PLAYING or STREAMING records are
								// reset below unless they belong to the item playing now.
								if (!expensiveNetwork || state != CacheItem.CacheItemState.QUEUED)
								{
									// streaming or playing, but not going to be?
									if ((state == CacheItem.CacheItemState.PLAYING || state == CacheItem.CacheItemState.STREAMING) && (!isCurrentPlaylist || !isPlayingItem))
									{
										audioCacheService.setState(from, CacheItem.CacheItemState.STOPPED);
										anyDownloadsUpdated = true;
									}
								} else
								{
									// if the item is queued and can be downloaded, download it
									if (item.isDownloadable())
									{
										// not a live stream?
										if (!item.type.isLiveStream())
										{
											audioCacheService.queueDownload(item.uri);
										}
									}
								}
							}

							// set the streaming/playing state of the cache item to match the player
							if (isCurrentPlaylist && isPlayingItem)
							{
								// Mirrors the player onto the playing item's record: STREAMING or
								// PLAYING while it plays, PAUSED while paused. Any other player
								// state leaves the record unchanged.
								CacheItem.CacheItemState toState;
								if (audioService.isPlaying())
								{
									if (audioService.isStreaming())
									{
										// streaming the podcast
										toState = CacheItem.CacheItemState.STREAMING;
									} else
									{
										// player is now playing the podcast
										toState = CacheItem.CacheItemState.PLAYING;
									}
								} else
								{
									if (!audioService.isPaused())
									{
										// leave as is
										continue;
									}

									// player is now paused on the current podcast
									toState = CacheItem.CacheItemState.PAUSED;
								}
								audioCacheService.setState(from, toState);
								anyDownloadsUpdated = true;
							}
						}
					} else
					{
						// the service is not running
						// get playlist size
						int itemCount = playlist.size();
						// Without a bound service, only the keep and downloaded checks run; play
						// states are left alone because there is no player to compare with.
						for (int playlistPosition = 0; playlistPosition < itemCount; ++playlistPosition)
						{
							// stop if cancelled
							if (isCancelled())
							{
								break;
							}

							// get the item
							AudioItem item = playlist.getItem(playlistPosition);
							if (item == null)
							{
								continue;
							}

							// get the URI
							String from = item.uri;

							// is the item in the cache?
							if (audioCacheService.isTracked(from))
							{
								// mark for deletion?
								CacheItem cachedItem = audioCacheService.getItem(from);
								if (cachedItem.keep)
								{
									// check whether the cached file exists
									boolean fileAvailable = false;
									if (validNetwork)
									{
										if (audioCacheService != null)
										{
											if (cachedItem.filePath != null && cachedItem.filePath.length() > 0)
											{
												File file = new File(cachedItem.filePath);
												if (file.exists())
												{
													// there is a file on the sd card having the same name
													fileAvailable = true;
												}
											}
										}
									}

									if (!fileAvailable)
									{
										audioCacheService.setKeep(from, false);
										anyDownloadsUpdated = true;
									}
								} else
								{
									// mark as keep if on SD card
									CacheItem.CacheItemState state = cachedItem.state;
									if (state == CacheItem.CacheItemState.DOWNLOADED)
									{
										// check whether the cached file exists
										boolean fileAvailable = false;
										if (validNetwork)
										{
											if (audioCacheService != null)
											{
												if (cachedItem.filePath != null && cachedItem.filePath.length() > 0)
												{
													File file = new File(cachedItem.filePath);
													if (file.exists())
													{
														// there is a file on the sd card having the same name
														fileAvailable = true;
													}
												}
											}
										}

										if (fileAvailable)
										{
											// keep the file
											audioCacheService.setKeep(from, true);
										} else
										{
											// mark as none, to be re-downloaded
											audioCacheService.setState(from, CacheItem.CacheItemState.NONE);
										}
										anyDownloadsUpdated = true;
									}
								}
							}
						}
					}
				}
			}

			// used in post execute
			Boolean refreshAdapter = new Boolean(anyDownloadsUpdated);

			// Returned as an Object because the task is used with raw AsyncTask types.
			return refreshAdapter;
		}

		@Override
		protected final void onCancelled()
		{
			// do not notify the adapter
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean refreshAdapter = (Boolean) result;
			// The adapter is redrawn only for a task that finished normally and changed at least
			// one record.
			if (!isCancelled() && refreshAdapter && recyclerView != null)
			{
				// notify the adapter of changes
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
