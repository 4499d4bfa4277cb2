/*
 * Robolectric tests that open each of three track-list screens and check its action-bar title, the
 * titles in its list rows and that every player control is shown, then check the Up action, one
 * options-menu toast and the measuring of AspectRatioImageView. The static open helper binds the
 * services through a new Host before building the activity, then drains the main looper so work
 * the activity posted has run before any assertion. assertOpens joins open and rowTitles for one
 * screen and its title and title-array resources.
 */
package com.bradator.garrysandhunewsongs;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 2: the three screens open with their title, their track list and the player controls; Up; the image view. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Services are bound before the build because setup() runs the whole create, start and resume
     * sequence at once.
     */
    static <T extends Activity> T open(Class<T> screen) {
        new Host().bindServices();
        T activity = Robolectric.buildActivity(screen).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /**
     * Only rows the RecyclerView has laid out as children are read, so the comparison in
     * assertOpens holds only while every row fits in the measured list.
     */
    static List<String> rowTitles(Activity activity) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    /**
     * The cast means every screen passed in must be an AppCompatActivity; isShown also requires
     * every ancestor of the control to be visible and attached.
     */
    private void assertOpens(Class<? extends Activity> screen, int titleRes, int titlesRes) {
        Activity activity = open(screen);
        assertEquals(activity.getString(titleRes), ((AppCompatActivity) activity).getSupportActionBar().getTitle().toString());
        assertEquals(Arrays.asList(activity.getResources().getStringArray(titlesRes)), rowTitles(activity));
        for (int id : new int[] {R.id.play, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat,
                R.id.seekbar, R.id.track_title}) {
            View control = activity.findViewById(id);
            // The resource entry name, such as "play", names the missing control in the failure
            // message.
            assertTrue("control " + activity.getResources().getResourceEntryName(id), control != null && control.isShown());
        }
    }

    @Test
    public void audio315414OpensWithItsTracks() {
        assertOpens(Audio315414.class, R.string.Audio315414_activity_title, R.array.Audio315414_track_titles);
    }

    @Test
    public void audio315596OpensWithItsTracks() {
        assertOpens(Audio315596.class, R.string.Audio315596_activity_title, R.array.Audio315596_track_titles);
    }

    @Test
    public void audio315653OpensWithItsTracks() {
        assertOpens(Audio315653.class, R.string.Audio315653_activity_title, R.array.Audio315653_track_titles);
    }

    @Test
    public void upFromAudio315596StartsAudio315414() {
        // Up must be enabled in the action bar, handled by the screen, start Audio315414 and
        // finish this screen.
        Audio315596 activity = open(Audio315596.class);
        assertTrue((activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Audio315414.class.getName(), started.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void gotoCurrentTrackShowsItsToast() {
        // The screen has just opened and nothing has been played, so the toast must carry the
        // no_current_track text; the looper is idled first so a posted toast is shown.
        Audio315414 activity = open(Audio315414.class);
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track)));
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aspectRatioImageViewMeasuresToItsDrawable() {
        // Drawable is 200 by 100, a 2:1 ratio; with both specs at most 300 the width takes 300 and
        // the height follows as 300 * 100 / 200 = 150.
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, "width|height").build();
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST));
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }
}
