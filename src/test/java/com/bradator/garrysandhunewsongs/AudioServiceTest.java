/*
 * Tests Playlist navigation and AudioService's error paths under Robolectric. setUp shapes the
 * media player shadows, collects ERROR broadcast messages in order, and creates the service
 * through Host. Playlists come from resource arrays via list, and play calls onStartCommand
 * directly, then runs the main looper so posted work completes. Tests read errors by index, so
 * each expected message must arrive in order.
 */
package com.bradator.garrysandhunewsongs;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules playback rests on: the list's moves at its ends under each repeat mode, a bad index, the
 * service's ERROR broadcast for what it cannot play, and the loaded-list notifier.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * The prefix of every action and extra name the service uses.
     */
    static final String P = "com.bradator.garrysandhunewsongs.";
    /**
     * The asset folder the playlist resolves its track files against; the failing-source test
     * opens track2.ogg from it.
     */
    static final String FOLDER = "Audio315414/playlist_795942_679314_315414";
    final Context app = RuntimeEnvironment.getApplication();
    final List<String> errors = new ArrayList<>();
    AudioService service;

    @Before
    public void setUp() {
        // Turns an asset file descriptor into a data-source key built from its offset, so the
        // exception registered for track2.ogg matches what the service sets.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Every source reports a 5000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        IntentFilter filter = new IntentFilter(P + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Messages are appended in arrival order, so tests read them by index.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent.getStringExtra(P + "extra.ERROR_MESSAGE"));
            }
        }, filter);
        service = new Host().service(AudioService.class);
    }

    Playlist list(String id) {
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.folder = FOLDER;
        builder.playlistId = id;
        // The arrays give three tracks, indices 0 to 2, which the end-of-list tests rely on.
        return builder.fromResources(app, R.array.Audio315414_track_files, R.array.Audio315414_track_titles,
                R.array.Audio315414_track_descriptions, R.array.Audio315414_track_types).build();
    }

    void play(int index) {
        // Calls onStartCommand directly, with start id 1, instead of going through startService.
        service.onStartCommand(new Intent(service.getPlayAction()).putExtra(P + "extra.TRACK_INDEX", index), 0, 1);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void movesAtTheListsEndsFollowTheRepeatMode() {
        Playlist p = list("a");
        // In the default repeat mode, every advance reason fails at the last index and the index
        // stays at 2.
        p.setCurrentIndex(2);
        for (Playlist.AdvanceReason reason : Playlist.AdvanceReason.values()) {
            assertFalse(p.moveToNext(reason));
        }
        assertEquals(2, p.getCurrentIndex());
        p.setCurrentIndex(0);
        assertFalse(p.moveToPrevious());
        assertEquals(0, p.getCurrentIndex());

        // ONE_TRACK repeats the track only when it ends: a manual next from the last track fails,
        // while one from index 0 moves on to 1.
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        p.setCurrentIndex(2);
        assertTrue(p.moveToNext(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, p.getCurrentIndex());
        assertFalse(p.moveToNext(Playlist.AdvanceReason.MANUAL));
        p.setCurrentIndex(0);
        assertTrue(p.moveToNext(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, p.getCurrentIndex());

        // ALL_TRACKS wraps both ways: next from 2 gives 0, and previous from 0 gives 2.
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(2);
        assertTrue(p.moveToNext(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.moveToPrevious());
        assertEquals(2, p.getCurrentIndex());
    }

    @Test
    public void aBadIndexSelectsNothing() {
        Playlist p = list("a");
        p.setCurrentIndex(1);
        // An out-of-range index clears the selection to -1 rather than keeping the previous 1.
        p.setCurrentIndex(3);
        assertEquals(-1, p.getCurrentIndex());
        assertEquals(null, p.getCurrentItem());
        assertEquals(null, p.getItem(-1));
        assertFalse(p.isCurrentIndex(-1));
        // With no current track, next starts at the first.
        assertTrue(p.moveToNext(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, p.getCurrentIndex());

        service.setPlaylist(p);
        // Index 7 is past the end, so the service reports the error and stays stopped.
        play(7);
        assertEquals("Could not get the selected item", errors.get(0));
        assertTrue(service.isStopped());
        // With no playlist, a PLAY sends "No playlist".
        service.setPlaylist(null);
        play(0);
        assertEquals("No playlist", errors.get(1));
    }

    @Test
    public void aFailingDataSourceSendsError() throws Exception {
        AssetFileDescriptor fd = app.getAssets().openFd(FOLDER + "/track2.ogg");
        // The exception is keyed by the same data source the service builds for track2.ogg, so
        // setDataSource throws for it.
        ShadowMediaPlayer.addException(DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(),
                fd.getLength()), new IOException("unreadable"));
        fd.close();
        service.setPlaylist(list("a"));
        play(1);
        // The message joins the track's title and the exception's message.
        assertEquals("Tone C: unreadable", errors.get(0));
        assertEquals(1, service.errorCount);
        assertTrue(service.isStopped());

        // A player error while playing stops too, and does not move on.
        final List<ShadowMediaPlayer> players = new ArrayList<>();
        // The create listener captures each player's shadow so an error can be raised on it later.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        play(0);
        assertTrue(service.isPlaying());
        // Raises an error from the player while it is playing.
        players.get(0).invokeErrorListener(1, -1004);
        ShadowLooper.idleMainLooper();
        assertEquals(2, errors.size());
        assertTrue(service.isStopped());
        // The index stays 0: a player error stops playback without advancing.
        assertEquals(0, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void aLoadedListReachesTheService() {
        Playlist playing = list("a");
        service.setPlaylist(playing);
        play(2);
        // A fresh instance of the playing list takes its place with the same current track.
        Playlist reloaded = list("a");
        // A list loaded with the same id replaces the playing one and inherits its current index 2
        // and playing state.
        AudioService.notifyPlaylistLoaded(reloaded);
        ShadowLooper.idleMainLooper();
        assertSame(reloaded, service.getPlaylist());
        assertEquals(2, reloaded.getCurrentIndex());
        assertTrue(service.isPlaying());

        // A PLAY for another list asks its manager to load it, and plays once it is loaded.
        Intent load = new Intent(app, Audio315414_PlaylistManager.class);
        // A PLAY for list "b", which is not loaded, carries the manager prefix and a PendingIntent
        // that starts the manager service; start id 2 follows the first.
        service.onStartCommand(new Intent(service.getPlayAction()).putExtra(P + "extra.TRACK_INDEX", 1)
                .putExtra(P + "extra.PLAYLIST_ID", "b")
                .putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", P + "Audio315414.PlaylistManager.")
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 0, load,
                        PendingIntent.FLAG_IMMUTABLE)), 0, 2);
        // The PendingIntent was sent, so the manager service is the next one started.
        assertEquals(Audio315414_PlaylistManager.class.getName(),
                shadowOf((android.app.Application) app).getNextStartedService().getComponent().getClassName());
        Playlist other = list("b");
        AudioService.notifyPlaylistLoaded(other);
        ShadowLooper.idleMainLooper();
        assertSame(other, service.getPlaylist());
        // Loading "b" completes the pending PLAY at index 1, titled "Tone C".
        assertEquals("Tone C", service.getNowPlayingText());
        assertTrue(service.isPlaying());
    }
}
