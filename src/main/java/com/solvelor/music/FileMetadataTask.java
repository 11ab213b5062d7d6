/*
 * Opens the first location with MediaMetadataRetriever, reads its tags with readTags, and passes
 * the resulting TrackDetails to the listener in onPostExecute; null stands for any failure.
 */
package com.solvelor.music;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track by its URL or file path.
 */
public class FileMetadataTask extends TrackInfoTask<String, TrackDetails> {

    private final TrackInfoListener listener;

    public FileMetadataTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackDetails doInBackground(String... locations) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Web locations go through the header-map overload, which takes a URL; anything else
            // is treated as a local path.
            if (locations[0].startsWith("http://") || locations[0].startsWith("https://")) {
                retriever.setDataSource(locations[0], new HashMap<String, String>());
            } else {
                retriever.setDataSource(locations[0]);
            }
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackDetails details) {
        listener.onTrackInfo(details);
    }
}
