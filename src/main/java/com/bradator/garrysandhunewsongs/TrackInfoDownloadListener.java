package com.bradator.garrysandhunewsongs;

/**
 * Forwards download results for one item to the owning activity.
 */
final class TrackInfoDownloadListener implements ShoutcastStatusTask.DownloadListener {
    final Audio315653 owner;
    final AudioItem item;

    TrackInfoDownloadListener (Audio315653 activity, AudioItem item) {
        owner = activity;
        this.item = item;
    }

    @Override public final void onDownloaded(final StreamInfo aInfo) {
        owner.showTrackInfo(item, aInfo);
    }

    @Override public final void onError(String message, int code) {
        // Only I/O and bad-page errors record the message as lastBadPage; all other error codes
        // are ignored.
        switch (code) {
            case ShoutcastStatusTask.ERROR_IO:
            case ShoutcastStatusTask.ERROR_BAD_PAGE:
                owner.lastBadPage = message;
                break;
            default:
                break;
        }
    }
}
