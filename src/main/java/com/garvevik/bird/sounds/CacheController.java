/*
 * Groups the calls made on the audio cache: starting a download with overwrite and autoplay
 * options, fetching, checking and deleting keyed items, setting an item's flag or CacheStatus, and
 * naming the cache folder.
 */
package com.garvevik.bird.sounds;

import android.app.PendingIntent;

import com.garvevik.bird.sounds.CacheItem.CacheStatus;

/**
 * What the screen asks of the audio cache; AudioCacheService implements it.
 */
public interface CacheController {
    boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean downloadItem(String key);

    boolean deleteItem(String key);

    CacheItem getItem(String key);

    boolean containsItem(String key);

    void setItemFlag(String key, boolean flag);

    void setItemStatus(String key, CacheStatus status);

    String getCacheFolder();
}
