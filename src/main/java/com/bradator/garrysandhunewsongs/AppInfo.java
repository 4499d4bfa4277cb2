/*
 * Resolves the app's display name: the manifest label resource when one is set, otherwise
 * R.string.app_name, and then the string for that resource.
 */
package com.bradator.garrysandhunewsongs;

import android.content.Context;

/**
 * The app's name, as its manifest label.
 */
final class AppInfo {
    private AppInfo() {
    }

    static int getAppNameResId(Context context) {
        int resId = context.getApplicationInfo().labelRes;
        return resId != 0 ? resId : R.string.app_name;
    }

    static String getAppName(Context context, int resId) {
        return context.getString(resId);
    }
}
