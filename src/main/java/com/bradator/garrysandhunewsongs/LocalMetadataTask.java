/*
 * Takes the first parameter as a URL, opens it with MediaMetadataRetriever on the background
 * thread and returns the StreamInfo built by readTags. The retriever is released whether reading
 * succeeds or fails.
 */
package com.bradator.garrysandhunewsongs;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote audio file by its URL. A file that cannot be read gives
 * StreamInfo.empty().
 */
class LocalMetadataTask extends TrackInfoTask<String> {

    LocalMetadataTask(TrackInfoTask.Callback callback) {
        super(callback);
    }

    @Override
    protected StreamInfo doInBackground(String... params) {
        // Extra parameters are ignored; no URL or an empty one gives the empty result without
        // creating a retriever.
        String url = params.length > 0 ? params[0] : null;
        if (url == null || url.length() == 0) {
            return StreamInfo.empty();
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The header-map overload treats the string as a network URL; a source that cannot be
            // reached or read throws a RuntimeException.
            retriever.setDataSource(url, new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return StreamInfo.empty();
        } finally {
            try {
                // Runs on every path, including a throw from readTags, to free the retriever; a
                // failure while releasing is ignored.
                retriever.release();
            } catch (Exception e) {
                // nothing left to do
            }
        }
    }
}
