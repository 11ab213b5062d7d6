package com.solvelor.music;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * The base of the background tasks that fetch a track's info for the track-info dialog.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /** Reads the tags of the retriever's data source, and releases it. */
    static TrackDetails readTags(MediaMetadataRetriever retriever) {
        try {
            TrackDetails details = new TrackDetails();
            details.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
            details.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
            details.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
            details.genre = tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
            return details;
        } finally {
            try {
                retriever.release();
            } catch (IOException ignored) {
                // nothing left to free
            }
        }
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }
}
