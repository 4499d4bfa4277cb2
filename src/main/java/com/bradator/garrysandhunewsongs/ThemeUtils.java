/*
 * Static helpers that resolve attributes of a Context's theme. getColorFromAttr backs the
 * text-colour getters, and a result of 0 doubles as "unset" throughout. createThemedContext layers
 * a theme resource, such as one found with getResourceIdFromAttr, over an existing context.
 */
package com.bradator.garrysandhunewsongs;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colours and resources from a context's theme.
 */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource an attribute of the theme points to (e.g. a theme), or 0 when the attribute is unset. */
    static int getResourceIdFromAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs set to true follows attribute references down to the final resource;
        // resolveAttribute returns false when the attribute is missing, which becomes 0.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The context with the given theme applied over its own. */
    static Context createThemedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    static int getPrimaryTextColor(Context context) {
        return getColorFromAttr(context, android.R.attr.textColorPrimary);
    }

    /** The theme's secondary text colour, or the primary colour at half opacity when the theme has none. */
    static int getSecondaryTextColor(Context context, int primaryColor) {
        int color = getColorFromAttr(context, android.R.attr.textColorSecondary);
        // Keeps the primary colour's RGB and sets alpha to 0x80: 0xFF212121 gives 0x80212121. A
        // theme colour that is itself 0 also takes this fallback.
        return color != 0 ? color : (primaryColor & 0x00FFFFFF) | 0x80000000;
    }

    /** The colour of a theme attribute (a colour or a colour state list's default), or 0 when it is unset. */
    static int getColorFromAttr(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        int color = values.getColor(0, 0);
        // Recycling returns the TypedArray to the framework's pool, so it comes only after the
        // colour has been read.
        values.recycle();
        return color;
    }
}
