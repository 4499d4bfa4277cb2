package com.bradator.garrysandhunewsongs;

/**
 * Same as the track info callback with no track info, except that the request is cleared before the
 * fields are set.
 */
final class Audio315596ShowBasicInfoRunnable implements Runnable {
    final private Audio315596 activity;
    final private AudioItem item;
    Audio315596ShowBasicInfoRunnable(Audio315596 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.currentInfoTask = null;
        this.activity.pendingItem = null;
        this.activity.trackInfoTitle = this.item.title;
        // Artist, album, year and shoutcast are always empty here, and only title and description
        // come from the item.
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
