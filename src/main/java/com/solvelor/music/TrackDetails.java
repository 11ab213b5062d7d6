package com.solvelor.music;

/**
 * The tags of an audio file.
 */
public class TrackDetails {
    public String artist = "";
    public String album = "";
    public String year = "";
    public String genre = "";
}
