/*
 * Background task that reads the tags of an audio asset given as an AssetFileDescriptor. It feeds
 * a MediaMetadataRetriever to the inherited readTags, and any missing descriptor or runtime
 * failure falls back to an empty result.
 */
package com.bradator.garrysandhunewsongs;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset file. The descriptor is closed when done; a file that cannot be read
 * gives StreamInfo.empty().
 */
class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    AssetTrackInfoTask(TrackInfoTask.Callback callback) {
        super(callback);
    }

    @Override
    protected StreamInfo doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor fd = params.length > 0 ? params[0] : null;
        if (fd == null) {
            return StreamInfo.empty();
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length pick the asset's bytes out of the packed application file that
            // holds all the assets.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return StreamInfo.empty();
        } finally {
            // Both resources are released on every path, including the successful return, and a
            // failure releasing the retriever still lets the descriptor close.
            try {
                retriever.release();
            } catch (Exception e) {
                // nothing left to do
            }
            try {
                fd.close();
            } catch (IOException e) {
                // nothing left to do
            }
        }
    }
}
