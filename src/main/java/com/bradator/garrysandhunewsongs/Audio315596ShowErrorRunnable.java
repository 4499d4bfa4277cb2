/*
 * Removes dialog 3 from the held activity, then shows a long toast with the
 * unable-to-get-track-info string, changing no other activity state.
 */
package com.bradator.garrysandhunewsongs;

import android.widget.Toast;

final class Audio315596ShowErrorRunnable implements Runnable {
    final private Audio315596 activity;
    Audio315596ShowErrorRunnable(Audio315596 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
