package com.bradator.garrysandhunewsongs;

final class TrackInfoCallbackImpl implements TrackInfoTask.Callback {

    final Audio315653 owner;
    final AudioItem item;

    TrackInfoCallbackImpl (Audio315653 activity, AudioItem item) {
        owner = activity;
        this.item = item;
    }

    /**
     * Closes dialog 3 and clears old info before filling fields. A null trackInfo leaves artist,
     * album and year empty. Fields are set before showDialog(2) fills the views, so the
     * dialog shows the new values.
     */
    @Override
    public final void onTrackInfo(StreamInfo trackInfo) {
        owner.removeDialog(3);
        owner.trackInfoScrollY = 0;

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
        owner.pendingTask = null;
        owner.showingTrackInfo = true;
        owner.pendingItem = null;
        owner.showDialog(2);
    }
}
