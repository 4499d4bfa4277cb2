/*
 * The base for AsyncTask lookups that take parameters of type P and produce a StreamInfo.
 * Subclasses do the work in doInBackground and may override onPostExecute, but they fall back to
 * this one to reach the callback. readTags is a static helper for subclasses that read a file's
 * tags through MediaMetadataRetriever.
 */
package com.bradator.garrysandhunewsongs;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * The common base of the track-info lookups the screens hold and cancel. The result goes to the
 * callback in onPostExecute (main thread); a cancelled task calls nothing.
 */
abstract class TrackInfoTask<P> extends AsyncTask<P, Void, StreamInfo> {

    interface Callback {
        void onTrackInfo(StreamInfo info);
    }

    final Callback callback;

    TrackInfoTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        if (callback != null) {
            // A null result becomes the shared empty instance, so callbacks never see null.
            callback.onTrackInfo(info != null ? info : StreamInfo.empty());
        }
    }

    /**
     * The tags of the retriever's data source; serverTitle stays "". The year is
     * METADATA_KEY_YEAR, or else the first four characters of METADATA_KEY_DATE.
     */
    static StreamInfo readTags(MediaMetadataRetriever retriever) {
        StreamInfo info = new StreamInfo();
        info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.genre = tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
        info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        // The date is used only when the year tag is missing or blank; a date such as "2004-05-01"
        // gives "2004", and one shorter than four characters gives "".
        if (info.year.length() == 0) {
            String date = tag(retriever, MediaMetadataRetriever.METADATA_KEY_DATE);
            info.year = date.length() >= 4 ? date.substring(0, 4) : "";
        }
        return info;
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        // Trimming makes a whitespace-only tag count as empty, which lets the year fall back to
        // the date.
        return value != null ? value.trim() : "";
    }
}
