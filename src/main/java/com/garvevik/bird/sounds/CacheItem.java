package com.garvevik.bird.sounds;

/**
 * One entry of an AudioCacheMap: the state of a remote item and the name of its file under the
 * cache folder.
 */
public class CacheItem {
    public enum CacheStatus { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    public CacheStatus status = CacheStatus.NONE;
    /** File name under AudioCacheMap.getCacheFolder(); "" when the item has no file. */
    public String filename = "";
    /** Set while the item's file holds the whole download, so it can be played from there. */
    public boolean isStreamCache;
    int size;
    int position;

    /** A new item with no status and no file, for a key the cache does not hold. */
    static CacheItem empty() {
        return new CacheItem();
    }
}
