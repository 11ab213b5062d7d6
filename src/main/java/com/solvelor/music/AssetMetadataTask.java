/*
 * Reads a bundled track's tags in the background and hands them to a listener. doInBackground
 * points a MediaMetadataRetriever at the asset's byte range and returns whatever readTags makes of
 * it. onPostExecute then passes that result, or null after a failure, to the TrackInfoListener.
 */
package com.solvelor.music;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled track, executed with its AssetFileDescriptor.
 */
public class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor, TrackDetails> {

    private final TrackInfoListener listener;

    public AssetMetadataTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackDetails doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // Only the first descriptor is used, and try-with-resources closes it whether the tags are
        // read or not.
        try (AssetFileDescriptor file = files[0]) {
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return readTags(retriever);
        } catch (IOException | RuntimeException e) {
            // Any I/O or runtime failure, such as an unreadable source, becomes a null result that
            // still reaches the listener.
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackDetails details) {
        listener.onTrackInfo(details);
    }
}
