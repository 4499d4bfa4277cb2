/*
 * Base activity for the app's screens. onCreate has the subclass set its layout, then shows the Up
 * arrow only when the toolbar is enabled, a support action bar exists, a parent class resolves and
 * isParentReachable() agrees. onPostCreate reads the theme's colorPrimary and passes a background
 * colour and a contrasting text colour to onToolbarSwatchReady. Tapping Up restarts the parent
 * resolved from getParentClassNamesArray() with CLEAR_TOP and finishes this screen. The remaining
 * methods are overridable defaults that subclasses replace as needed.
 */
package com.bradator.garrysandhunewsongs;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the audio screens: sets the screen's layout through the no-arg setContentView() hook, offers Up to the
 * declared parent screen, and hands the theme's toolbar colour to the screen once the screen is built.
 * The analytics and ad hooks are only defaults here: no analytics service exists, and ads are a stand-in (AdHelper).
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether Up can lead to the activity's parent screen.
     */
    static class ParentHelper {
        ParentHelper() {
        }

        /**
         * Any activity that is not an AndromoActivity gives false, since only those have a parent
         * lookup.
         */
        boolean isParentReachable(Activity activity, String style) {
            // The parent is reached by starting it with CLEAR_TOP, so it only has to exist; the style ("material")
            // names the toolbar look and does not change that.
            return activity instanceof AndromoActivity && ((AndromoActivity) activity).getParentClass() != null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subclass sets its layout before the action bar is read below, so the Up setting
        // applies to the screen's final action bar.
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        // All four conditions must hold. getParentClass() is null when no parent name is given or
        // the name is this class, so root screens get no Up arrow.
        if (isToolbarEnabled() && actionBar != null && getParentClass() != null && isParentReachable()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * The screen's onCreate has inflated its views by now, so the toolbar colour can be applied to them.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // 0 (transparent) is what ThemeUtils gives for an unset attribute; it counts as no colour.
        int color = ThemeUtils.getColorFromAttr(this, R.attr.colorPrimary);
        // Luminance above 0.5 picks black text and anything else picks white; pure red has a
        // luminance of about 0.21, so it gets white text.
        if (color == 0) {
            onToolbarSwatchReady(-1, -1);
        } else {
            // White equals -1, which the screens read as "take the toolbar theme's text colour".
            onToolbarSwatchReady(color, ColorUtils.calculateLuminance(color) > 0.5 ? Color.BLACK : Color.WHITE);
        }
    }

    /**
     * Up: starts the parent screen (brought to the front with CLEAR_TOP) and closes this one.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home (Up) item is handled here; every other item falls through to the
        // superclass.
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        Class<?> parent = getParentClass();
        if (parent != null) {
            startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        }
        // The screen finishes even when no parent resolves, so Up then behaves like back.
        finish();
        return true;
    }

    /**
     * The class named by the first entry of getParentClassNamesArray(), or null when there is none, it is this
     * screen's own class, or it cannot be found.
     */
    private Class<?> getParentClass() {
        String[] names = getParentClassNamesArray();
        // A parent that names this very class counts as none, so Up cannot restart the same
        // screen.
        if (names == null || names.length == 0 || names[0] == null || names[0].length() == 0
                || names[0].equals(getClass().getName())) {
            return null;
        }
        try {
            // Only the first name is used. A class that cannot be loaded gives null rather than an
            // exception, and the Up arrow is then not shown.
            return Class.forName(names[0]);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * Called by the screens after inflating their own menu. The base adds no items; the flag is unused.
     */
    boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hasContextual) {
        // Returning true lets the menu show even though the base adds nothing.
        return true;
    }

    /** Sets the screen's layout; called from onCreate. */
    protected abstract void setContentView();

    /** Called with the toolbar's background and text colours; -1 means no colour. */
    protected void onToolbarSwatchReady(int color, int textColor) {
    }

    public void onDelayedAdLoad() {
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return "";
    }

    /**
     * The default null makes getParentClass() return null, so there is no Up arrow unless a
     * subclass supplies names.
     */
    public String[] getParentClassNamesArray() {
        return null;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The default true leaves the Up decision to the parent lookup alone; a subclass can return
     * false to hide Up even when a parent exists.
     */
    protected boolean isParentReachable() {
        return true;
    }
}
