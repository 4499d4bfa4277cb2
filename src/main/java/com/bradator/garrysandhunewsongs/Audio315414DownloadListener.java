package com.bradator.garrysandhunewsongs;

final class Audio315414DownloadListener implements ShoutcastStatusTask.DownloadListener {
    final private Audio315414 activity;
    final private AudioItem item;
    Audio315414DownloadListener(Audio315414 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onDownloaded(StreamInfo result) {
        // Each successful download is passed on together with the item captured at construction.
        this.activity.showTrackInfoDialog(this.item, result);
    }

    @Override
    public final void onError(String message, int code) {
        // Only the messages of I/O and bad-page errors are kept
        switch (code) {
            // Other codes leave lastBadHtml unchanged, so an earlier message from these is not
            // cleared.
            case ShoutcastStatusTask.ERROR_IO:
            case ShoutcastStatusTask.ERROR_BAD_PAGE:
                this.activity.lastBadHtml = message;
        }
    }
}
