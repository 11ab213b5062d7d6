package com.solvelor.music;

/**
 * One item of the audio cache: whether its file is in the cache, where, its size and its state.
 */
public class CacheItem {

    public enum CacheState { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    private static final CacheItem EMPTY = new CacheItem();

    public boolean cached;
    public String filePath = "";
    public int contentLength;
    public CacheState state = CacheState.NONE;

    public static CacheItem empty() {
        return EMPTY;
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.cached = cached;
        item.filePath = filePath;
        item.contentLength = contentLength;
        item.state = state;
        return item;
    }
}
