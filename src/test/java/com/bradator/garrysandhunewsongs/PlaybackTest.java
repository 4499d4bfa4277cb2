/*
 * Drives playback through the activities and checks what AudioService and the screen show. setUp
 * makes Robolectric's media player treat every asset source as DURATION milliseconds long, then
 * binds both services through Host. Each tap, click or menu choice is followed by Host.deliver so
 * the intents the screen starts reach AudioService before the assertions. advance moves the main
 * looper's clock so progress updates, the paused time's blinking and track ends happen.
 * assertPlaying and assertStopped pair the service state with the play and pause buttons'
 * visibility.
 */
package com.bradator.garrysandhunewsongs;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Playback as a user meets it on the screens: rows tapped, the control buttons and the options menu's stop,
 * the seek bar dragged, the AutoPlayTrack launch extra and a track's end. The host's part: every asset track
 * is known to the player as a DURATION-long source (keyed by its offset in the package).
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * 5000 ms shows as "0:05" in time_total and as the seek bar's max.
     */
    static final int DURATION = 5000;
    Host host;

    @Before
    public void setUp() {
        // Sources opened from asset file descriptors get the key "asset@" plus their offset, so
        // each asset is a distinct source.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Every source, whatever its key, reports DURATION as its length, with a preparation delay
        // of 0.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        host = new Host().bindServices();
    }

    <T extends Activity> T open(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    void tap(Activity a, int row) throws Exception {
        RecyclerView list = a.findViewById(R.id.recycler);
        // The list is measured and laid out at 480 by 800 so view holders exist;
        // findViewHolderForAdapterPosition returns null for rows that are not laid out.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        // The tap starts an intent for AudioService; deliver hands it over so playback actually
        // begins.
        host.deliver();
    }

    void click(Activity a, int id) throws Exception {
        a.findViewById(id).performClick();
        host.deliver();
    }

    static void advance(int ms) {
        // Moves the looper clock forward by ms and runs every task that falls due on the way.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    AudioService service() {
        return host.service(AudioService.class);
    }

    void assertPlaying(Activity a, String title) {
        assertEquals(title, text(a, R.id.track_title));
        assertEquals(AudioService.PlaybackState.Playing, service().getPlaybackState());
        assertEquals(View.VISIBLE, a.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.play).getVisibility());
    }

    void assertStopped(Activity a) {
        assertEquals(AudioService.PlaybackState.Stopped, service().getPlaybackState());
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.pause).getVisibility());
        // Stopping must also reset the elapsed time label to zero.
        assertEquals("0:00", text(a, R.id.time_current));
    }

    /** A tap plays the row: its title, the pause button, the seek bar's range, and the time moving. */
    void checkTapPlays(Activity a, int row, String title) throws Exception {
        tap(a, row);
        assertPlaying(a, title);
        assertEquals(DURATION, ((SeekBar) a.findViewById(R.id.seekbar)).getMax());
        assertEquals("0:05", text(a, R.id.time_total));
        // After 2500 ms the label shows whole seconds ("0:02"), and progress is checked only as at
        // least 2000, which leaves room for the update interval.
        advance(2500);
        assertEquals("0:02", text(a, R.id.time_current));
        assertTrue(((SeekBar) a.findViewById(R.id.seekbar)).getProgress() >= 2000);
    }

    @Test
    public void tapPlaysRowOnEachScreen() throws Exception {
        // Each screen has its own track list, so the row and its expected title differ per screen.
        checkTapPlays(open(Audio315414.class, null), 1, "Tone C");
        checkTapPlays(open(Audio315596.class, null), 1, "Tone B");
        checkTapPlays(open(Audio315653.class, null), 0, "Tone D");
    }

    @Test
    public void pauseBlinksTheTimeAndPlayResumes() throws Exception {
        Audio315414 a = open(Audio315414.class, null);
        tap(a, 0);
        advance(1500);
        click(a, R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service().getPlaybackState());
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
        View time = a.findViewById(R.id.time_current);
        // The paused time label must toggle visibility within 500 ms and be back to its first
        // state 500 ms later.
        int before = time.getVisibility();
        advance(500);
        int after = time.getVisibility();
        advance(500);
        assertNotEquals(before, after);
        assertEquals(before, time.getVisibility());
        // The position must stay frozen for 2 s while paused.
        int pausedAt = service().getCurrentPosition();
        advance(2000);
        assertEquals(pausedAt, service().getCurrentPosition());

        click(a, R.id.play);
        assertPlaying(a, "Tone A");
        assertEquals(View.VISIBLE, time.getVisibility());
        advance(1000);
        int position = service().getCurrentPosition();
        // One second of play after resuming must move the position by at least 1000 ms but less
        // than 1500 ms past the paused point.
        assertTrue(position >= pausedAt + 1000 && position < pausedAt + 1500);
    }

    @Test
    public void nextAndPreviousMoveAlongTheList() throws Exception {
        Audio315414 a = open(Audio315414.class, null);
        tap(a, 0);
        click(a, R.id.next);
        // Next from row 0 plays row 1 ("Tone C"), then row 2 ("Tone E"); prev returns to index 1.
        assertPlaying(a, "Tone C");
        click(a, R.id.next);
        assertPlaying(a, "Tone E");
        click(a, R.id.prev);
        assertPlaying(a, "Tone C");
        assertEquals(1, service().getPlaylist().getCurrentIndex());
    }

    @Test
    public void stopButtonAndMenuStop() throws Exception {
        Audio315414 a = open(Audio315414.class, null);
        tap(a, 0);
        click(a, R.id.stop);
        assertStopped(a);

        tap(a, 1);
        assertPlaying(a, "Tone C");
        MenuBuilder menu = new MenuBuilder(a);
        a.onCreateOptionsMenu(menu);
        // The menu item goes through onOptionsItemSelected, and the stop it starts needs a deliver
        // to reach the service.
        a.onOptionsItemSelected(menu.findItem(R.id.stop));
        host.deliver();
        assertStopped(a);
    }

    @Test
    public void draggingTheSeekBarSeeks() throws Exception {
        Audio315414 a = open(Audio315414.class, null);
        tap(a, 0);
        SeekBar bar = a.findViewById(R.id.seekbar);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(bar);
        // fromUser true makes this a drag; the position is expected to be applied once tracking
        // stops, and the looper is idled for it.
        drag.onProgressChanged(bar, 3000, true);
        drag.onStopTrackingTouch(bar);
        ShadowLooper.idleMainLooper();
        assertEquals("0:03", text(a, R.id.time_current));
        assertEquals(3000, service().getCurrentPosition());
    }

    @Test
    public void autoPlayTrackExtraStartsThatRow() throws Exception {
        // AutoPlayTrack 2 asks the screen to start row 2 on launch.
        Audio315414 a = open(Audio315414.class, new Intent(host.app, Audio315414.class).putExtra("AutoPlayTrack", 2));
        // The screen's start intent was queued during setup, so it must be delivered before
        // playback can be asserted.
        host.deliver();
        assertPlaying(a, "Tone E");
    }

    @Test
    public void trackEndMovesOnByRepeatMode() throws Exception {
        Audio315414 a = open(Audio315414.class, null);
        tap(a, 1);
        // With repeat at its starting mode, the end of row 1 moves to row 2, and the end of the
        // last row stops playback.
        advance(DURATION);
        host.deliver();
        assertPlaying(a, "Tone E");
        advance(DURATION);
        host.deliver();
        assertStopped(a);

        // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS: all tracks wraps from the last row to the first.
        click(a, R.id.indicator_repeat);
        click(a, R.id.indicator_repeat);
        // The last row is tapped so that its end, under ALL_TRACKS, must wrap to the first row
        // ("Tone A").
        tap(a, 2);
        advance(DURATION);
        host.deliver();
        assertPlaying(a, "Tone A");
    }
}
