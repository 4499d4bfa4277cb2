package com.bradator.garrysandhunewsongs;

final class Audio315596DownloadListener implements ShoutcastStatusTask.DownloadListener {
    final private Audio315596 activity;
    final private AudioItem item;
    Audio315596DownloadListener(Audio315596 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onDownloaded(StreamInfo result) {
        // Each successful download is passed on together with the item captured at construction.
        this.activity.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String message, int code) {
        // Only the messages of error codes -3 and -1 are kept
        switch (code) {
            // Other codes leave lastBadUrl unchanged, so an earlier message from -3 or
            // -1 is not cleared.
            case -3:
            case -1:
                this.activity.lastBadUrl = message;
        }
    }
}
