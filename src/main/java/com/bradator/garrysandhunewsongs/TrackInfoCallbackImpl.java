package com.bradator.garrysandhunewsongs;

final class TrackInfoCallbackImpl implements TrackInfoCallback {

    final Audio315653 owner;
    final AudioItem item;

    TrackInfoCallbackImpl (Audio315653 activity, AudioItem item) {
        owner = activity;
        this.item = item;
    }

    /**
     * Closes dialog 3 and clears old info before filling fields. A null trackInfo leaves artist,
     * album and year empty. Fields are set before updateTrackInfoViews and showDialog(2), so the
     * dialog shows the new values.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.clearTrackInfo();

        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist =  "";
            owner.trackInfoAlbum =  "";
            owner.trackInfoYear =  "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.updateTrackInfoDisplay();
        owner.showDialog(2);
    }
}
