/*
 * Shows track info dialog 2 using only the item's title and description. It first closes dialog 3,
 * resets the scroll position and blanks artist, album, year and shoutcast, and it drops the
 * pending task and item before showDialog(2) reads the fields.
 */
package com.bradator.garrysandhunewsongs;

final class TrackInfoFetchRunnable implements Runnable {

    final Audio315653 owner;
    final AudioItem item;

    TrackInfoFetchRunnable(Audio315653 activity, AudioItem item) {
        owner = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.trackInfoScrollY = 0;
        owner.pendingTask = null;

        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist =  "";
        owner.trackInfoAlbum =  "";
        owner.trackInfoYear =  "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.pendingItem = null;
        owner.showingTrackInfo = true;

        owner.showDialog(2);
    }
}
