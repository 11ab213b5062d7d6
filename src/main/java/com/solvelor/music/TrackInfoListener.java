package com.solvelor.music;

/**
 * Told, on the main thread, of the tags a track-info task has read (null when it could read none).
 */
public interface TrackInfoListener {
    void onTrackInfo(TrackDetails details);
}
