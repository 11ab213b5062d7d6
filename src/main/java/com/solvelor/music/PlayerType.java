package com.solvelor.music;

/**
 * How the audio screens play their tracks.
 */
public enum PlayerType {
    /** Streamed by the audio service. */
    STREAM
}
