package com.solvelor.music;

/**
 * What the audio cache offers its clients: the state of each cached item, downloads and deletions.
 * Items are known by their URI.
 */
public interface AudioCacheApi {

    /** Told of every change of an item's state. */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState state);
    }

    void setItemInCache(String filename, boolean cached);

    void updateItem(String filename, int contentLen, CacheItem.CacheState state);

    void setItemStatus(String filename, CacheItem.CacheState status);

    void setItemSize(String filename, int contentLen);

    CacheItem getCacheItem(String filename);

    boolean containsItem(String filename);

    boolean downloadFile(String uri);

    boolean isItemCached(String uri);

    String getFilePath(String uri);

    String getItemPath(String uri);

    void cancelDownload(String uri);

    boolean deleteCachedFile(String uri);

    String getCacheDirectory();
}
