package com.bradator.garrysandhunewsongs;

/**
 * Same as the track info callback with no track info, except that clearInfoRequest runs before the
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
        this.activity.stopInfoLoading();
        this.activity.clearInfoRequest();
        this.activity.infoTitle = this.item.title;
        // Artist, album, genre and comment are always empty here, and only title and description
        // come from the item.
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoGenre = "";
        this.activity.infoComment = "";
        this.activity.infoDescription = this.item.description;
        this.activity.updateInfoFields();
        this.activity.infoReady = true;
        this.activity.showDialog(2);
    }
}
