package com.bradator.garrysandhunewsongs;

/**
 * Fills the activity's info fields for one item, then shows dialog 2.
 */
final class Audio315414TrackInfoCallback implements TrackInfoCallback {
    final private Audio315414 activity;
    final private AudioItem item;
    Audio315414TrackInfoCallback(Audio315414 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    @Override
    public final void onTrackInfo(TrackInfo ti) {
        this.activity.removeDialog(3);
        this.activity.stopInfoLoading();
        this.activity.infoTitle = this.item.title;
        // A null result falls back to empty strings, so no value from a previous item remains.
        if (ti != null) {
            this.activity.infoArtist = ti.artist;
            this.activity.infoAlbum = ti.album;
            this.activity.infoGenre = ti.genre;
        }
        else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoGenre = "";
        }
        this.activity.infoComment = "";
        this.activity.infoDescription = this.item.description;
        // All fields are assigned before updateInfoFields and showDialog(2) run, so both see this
        // item's values.
        this.activity.updateInfoFields();
        this.activity.infoReady = true;
        this.activity.clearInfoRequest();
        this.activity.showDialog(2);
    }
}
