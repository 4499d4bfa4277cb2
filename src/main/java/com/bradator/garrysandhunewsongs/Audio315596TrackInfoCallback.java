/*
 * Turns a finished track-info lookup into the activity's track-info dialog: it removes dialog 3,
 * clears the running task, copies the item's title and description and any returned artist, album
 * and year into the activity's fields, then shows dialog 2.
 */
package com.bradator.garrysandhunewsongs;

final class Audio315596TrackInfoCallback implements TrackInfoTask.Callback {
    final private Audio315596 activity;
    final private AudioItem item;
    Audio315596TrackInfoCallback(Audio315596 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(StreamInfo ti) {
        this.activity.removeDialog(3);
        this.activity.currentInfoTask = null;
        this.activity.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings.
        if (ti != null) {
            this.activity.trackInfoArtist = ti.artist;
            this.activity.trackInfoAlbum = ti.album;
            this.activity.trackInfoYear = ti.year;
        }
        else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // All fields are assigned before showDialog(2) runs onPrepareDialog, so both see this
        // item's values.
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.pendingItem = null;
        this.activity.showDialog(2);
    }
}
