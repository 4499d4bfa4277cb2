/*
 * Dismisses dialog 3 on the owning activity and shows a long toast saying the track info could not
 * be fetched.
 */
package com.bradator.garrysandhunewsongs;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable {

    final Audio315653 owner;

    TrackInfoFailureRunnable(Audio315653 activity) {
        owner = activity;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
