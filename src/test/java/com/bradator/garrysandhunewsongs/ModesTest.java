/*
 * Checks the shuffle and repeat modes end to end. Clicking an indicator must update the activity's
 * Playlist, the AudioService, a shared-preferences file, the toast, and the indicator's icon and
 * tint. The modes must come back on other screens and after a screen is destroyed. Screens are
 * built through a Host with both services bound, and the looper is idled after each open and click
 * so posted work lands before asserting. The last test drives Playlist directly, through tracks
 * and walk: shuffling keeps the current track first and visits each track once, and setting
 * SEQUENTIAL alone restores list order.
 */
package com.bradator.garrysandhunewsongs;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 4: shuffle and repeat from the indicators, kept in shared preferences across screens and restarts. */
@RunWith(RobolectricTestRunner.class)
public class ModesTest {
    // The toolbar theme (ThemeOverlay.AppCompat.Dark.ActionBar) gives the active (primary) and inactive (secondary) tints.
    private static final PorterDuffColorFilter ACTIVE = new PorterDuffColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_IN);
    /**
     * Compared by equals against the ImageView's color filter, so a tint must use exactly this
     * color and SRC_IN mode to match.
     */
    private static final PorterDuffColorFilter INACTIVE = new PorterDuffColorFilter(0xB3FFFFFF, PorterDuff.Mode.SRC_IN);

    /**
     * JUnit makes a new test instance per test, so every test gets its own Host and fresh
     * services.
     */
    private final Host host = new Host().bindServices();

    private <T extends Activity> ActivityController<T> open(Class<T> screen) {
        // setup runs the activity through create, start, resume and visible before the looper is
        // idled.
        ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        ShadowLooper.idleMainLooper();
        return controller;
    }

    private static void click(Activity activity, int id) {
        // performClick returns true only when the view has a click listener, so this also asserts
        // one is set.
        assertTrue(activity.findViewById(id).performClick());
        ShadowLooper.idleMainLooper();
    }

    private static Playlist playlist(Activity activity) {
        // Reads the activity's private field "playlist" by reflection; a rename of that field
        // breaks every test here.
        return ReflectionHelpers.getField(activity, "playlist");
    }

    private static SharedPreferences prefs(Activity activity) {
        // Mode 0 is MODE_PRIVATE; the file name is the one all screens' modes are expected in.
        return activity.getSharedPreferences("com.bradator.garrysandhunewsongs.AudioActivity", 0);
    }

    /**
     * Returns the playlist index reached after clicking next.
     */
    private static int next(Activity activity) {
        click(activity, R.id.next);
        return playlist(activity).getCurrentIndex();
    }

    /**
     * Scans only the rows currently attached to the RecyclerView. If several rows are bold, the
     * last one wins; it returns null if none is bold.
     */
    private static String boldRow(Activity activity) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        String bold = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView row = (TextView) list.getChildAt(i).findViewById(R.id.row_title);
            if (row.getTypeface() != null && row.getTypeface().getStyle() == Typeface.BOLD) {
                bold = row.getText().toString();
            }
        }
        return bold;
    }

    private static MenuBuilder preparedMenu(Activity activity) {
        // A fresh menu per call; onPrepareOptionsMenu runs after create so the checked states it
        // sets are visible.
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    @Test
    public void shuffleOnThenNextFollowsTheShuffledOrderAndOffRestoresListOrder() {
        open(Audio315596.class);   // the service now holds that screen's list, so this screen moves its own list
        Audio315414 activity = open(Audio315414.class).get();
        String[] titles = activity.getResources().getStringArray(R.array.Audio315414_track_titles);
        // Before any track has played, next lands on the first track, index 0.
        assertEquals(0, next(activity));
        assertEquals(titles[0], boldRow(activity));
        List<Integer> round = null;
        // Retries because a shuffle can come out in list order. With three tracks and track 0 held
        // first, the only other order is [0, 2, 1]; the loop stops when it appears, or after 40
        // attempts.
        for (int attempt = 0; attempt < 40 && (round == null || round.equals(Arrays.asList(0, 1, 2))); attempt++) {
            click(activity, R.id.indicator_shuffle);
            assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
            assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist(activity).shuffleMode);
            assertEquals("SHUFFLE", prefs(activity).getString("PLAYLIST_MODE", null));
            assertEquals(ACTIVE, ((ImageView) activity.findViewById(R.id.indicator_shuffle)).getColorFilter());
            // The round is the current index followed by the indices reached by two next clicks.
            round = new ArrayList<>(Arrays.asList(playlist(activity).getCurrentIndex(), next(activity), next(activity)));
            assertEquals(titles[round.get(2)], boldRow(activity));
            assertEquals("the current track starts the round, then every track once", 0, (int) round.get(0));
            assertEquals(new HashSet<>(Arrays.asList(0, 1, 2)), new HashSet<>(round));
            // Two prev clicks return to index 0, so every attempt starts its round from the first
            // track.
            click(activity, R.id.prev);
            click(activity, R.id.prev);
            assertEquals(0, playlist(activity).getCurrentIndex());
            click(activity, R.id.indicator_shuffle);
            assertEquals(activity.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
            assertEquals("SEQUENTIAL", prefs(activity).getString("PLAYLIST_MODE", null));
            assertEquals(INACTIVE, ((ImageView) activity.findViewById(R.id.indicator_shuffle)).getColorFilter());
        }
        assertEquals("shuffled order seen", Arrays.asList(0, 2, 1), round);
        // With shuffle off, next from index 0 goes to 1 and then 2, which shows list order is
        // back.
        assertEquals(1, next(activity));
        assertEquals(2, next(activity));
        assertEquals(titles[2], boldRow(activity));
    }

    @Test
    public void repeatIndicatorCyclesOffOneAllWithToasts() {
        Audio315414 activity = open(Audio315414.class).get();
        ImageView indicator = (ImageView) activity.findViewById(R.id.indicator_repeat);
        assertEquals(INACTIVE, indicator.getColorFilter());
        // Each row holds the expected mode, toast string, icon resource and tint, in the order the
        // clicks cycle from OFF.
        Object[][] cycle = {
                {Playlist.RepeatMode.ONE_TRACK, R.string.repeating_current_song, R.drawable.ic_repeat_one_black_24dp, ACTIVE},
                {Playlist.RepeatMode.ALL_TRACKS, R.string.repeating_all_songs, R.drawable.ic_repeat_black_24dp, ACTIVE},
                {Playlist.RepeatMode.OFF, R.string.repeat_is_off, R.drawable.ic_repeat_black_24dp, INACTIVE}};
        for (Object[] step : cycle) {
            click(activity, R.id.indicator_repeat);
            assertEquals(activity.getString((Integer) step[1]), ShadowToast.getTextOfLatestToast());
            assertEquals(step[0], playlist(activity).repeatMode);
            // The click must reach the bound AudioService too, not only the activity's list.
            assertEquals(step[0], host.service(AudioService.class).getRepeatMode());
            assertEquals(((Playlist.RepeatMode) step[0]).name(), prefs(activity).getString("REPEAT_MODE", null));
            // getCreatedFromResId tells which icon resource the indicator's drawable was built
            // from.
            assertEquals((int) (Integer) step[2], shadowOf(indicator.getDrawable()).getCreatedFromResId());
            assertEquals(step[3], indicator.getColorFilter());
        }
    }

    @Test
    public void modesHoldOnTheOtherScreensAndAfterARestart() {
        ActivityController<Audio315414> first = open(Audio315414.class);
        click(first.get(), R.id.indicator_shuffle);
        // Two repeat clicks go OFF, ONE_TRACK, ALL_TRACKS, so ALL_TRACKS is expected below.
        click(first.get(), R.id.indicator_repeat);
        click(first.get(), R.id.indicator_repeat);
        // The first screen is destroyed before the others open, so the modes must come from
        // storage or the service, not from that instance.
        first.pause().stop().destroy();
        // Ending on Audio315414 checks that a fresh instance of the first screen reads the modes
        // back as well.
        for (Class<? extends Activity> screen : Arrays.asList(Audio315596.class, Audio315653.class, Audio315414.class)) {
            ActivityController<? extends Activity> controller = open(screen);
            Activity activity = controller.get();
            assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist(activity).shuffleMode);
            assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist(activity).repeatMode);
            MenuBuilder menu = preparedMenu(activity);
            assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
            assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
            assertEquals(ACTIVE, ((ImageView) activity.findViewById(R.id.indicator_shuffle)).getColorFilter());
            assertEquals(ACTIVE, ((ImageView) activity.findViewById(R.id.indicator_repeat)).getColorFilter());
            controller.pause().stop().destroy();
        }
    }

    // ---- the Playlist rules the modes rest on

    private static Playlist tracks(int n) {
        // Each track is named trackN.ogg, and that name serves as its file, title and description;
        // the last array is all nulls.
        String[] files = new String[n];
        for (int i = 0; i < n; i++) {
            files[i] = "track" + i + ".ogg";
        }
        return new Playlist.PlaylistBuilder("list", "List").addTracks(files, files, files, new String[n]).build();
    }

    private static List<Integer> walk(Playlist list) {
        List<Integer> seen = new ArrayList<>();
        seen.add(list.getCurrentIndex());
        // Records the starting index, then each index moveToNext reaches until it returns false.
        while (list.moveToNext(Playlist.AdvanceReason.MANUAL)) {
            seen.add(list.getCurrentIndex());
        }
        return seen;
    }

    @Test
    public void shuffleKeepsTheCurrentTrackPlaysEachOncePerRoundAndSequentialRestoresOrder() {
        Playlist list = tracks(12);
        Playlist same = tracks(12);
        // The current index is set before shuffling, so shuffle must keep index 5 current.
        list.setCurrentIndex(5);
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.shuffle();
        assertEquals(5, list.getCurrentIndex());
        // Unlike the screen test, this does not retry, so it counts on a 12-track shuffle
        // differing from list order.
        assertFalse(list.hasSameOrder(same));
        List<Integer> round = walk(list);
        assertEquals(5, (int) round.get(0));
        // Twelve entries, all distinct, means every track is visited exactly once in the round.
        assertEquals(12, round.size());
        assertEquals(12, new HashSet<>(round).size());

        list.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;   // as the screens turn it off: the mode alone
        // The order is compared with an unshuffled twin built the same way.
        assertTrue(list.hasSameOrder(same));
        list.setCurrentIndex(0);
        // From index 0, walk must now give plain list order through to the last track.
        assertEquals(Arrays.asList(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11), walk(list));
    }
}
