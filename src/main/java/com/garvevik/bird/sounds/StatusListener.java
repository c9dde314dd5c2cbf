package com.garvevik.bird.sounds;

import com.garvevik.bird.sounds.CacheItem.CacheStatus;

/**
 * Told of every status change of an AudioCacheMap's items.
 */
public interface StatusListener {
    void onStatusChanged(String key, CacheStatus status);
}
