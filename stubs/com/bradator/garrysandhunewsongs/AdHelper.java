/*
 * STAND-IN. Ads are an outside service (an ad network SDK) that is not rebuilt here. This is a plain
 * stand-in that shows no ad: it hides the screen's ad container and has nothing to reset.
 */
package com.bradator.garrysandhunewsongs;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

final class AdHelper {
    private AdHelper() {
    }

    static void showContentAd(Activity activity, LinearLayout layout) {
        if (layout != null) {
            layout.setVisibility(View.GONE);
        }
    }

    static void resetContentAd() {
    }
}
