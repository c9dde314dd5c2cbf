/*
 * Runs each intent on the IntentService worker thread. A volatile destroyed flag, set by
 * onDestroy, lets a stop that arrives mid-work skip the write. The cache is taken from
 * AudioCacheService when one is registered, so the in-memory map other code reads gets the change.
 * Only when none is registered is the map read from disk, or a fresh one made when no file exists.
 */
package com.garvevik.bird.sounds;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import com.garvevik.bird.sounds.CacheItem.CacheStatus;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY downloaded at PATH in the cache AUDIO_CACHE_FILENAME (the registered
 * map, else the file, else a new one) and saves it to that file. Broadcasts SAVED, CANCELLED or
 * ERROR carrying KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT. Foreground while it works, as
 * AudioCacheSaver.
 */
public class AudioCacheUpdater extends IntentService {
    private static final int NOTIFICATION_ID = 73853;
    private volatile boolean destroyed;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Called before the action check, so an intent with any other action still puts the
        // service in the foreground.
        AudioCacheSaver.goForeground(this, NOTIFICATION_ID);
        if (!"com.garvevik.bird.sounds.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            // No broadcast is sent for other actions.
            return;
        }
        String cacheFileName = intent.getStringExtra("com.garvevik.bird.sounds.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.garvevik.bird.sounds.extra.KEY");
        String path = intent.getStringExtra("com.garvevik.bird.sounds.extra.PATH");
        String result = "ERROR";
        try {
            File file = getFileStreamPath(cacheFileName);
            AudioCacheMap cache = AudioCacheService.getCache(cacheFileName);
            if (cache == null) {
                // A fresh map gets the default size and no delete listener. The write below then
                // creates the file.
                cache = file.exists() ? AudioCacheMap.read(file) : new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            }
            // Path and flag are set before the status because setItemStatus notifies
            // statusListener. A listener that hears DOWNLOADED then already finds getItemPath and
            // isItemDownloaded answering for the new file.
            cache.setItemPath(key, path);
            cache.setItemFlag(key, true);
            cache.setItemStatus(key, CacheStatus.DOWNLOADED);
            // Checked after the map was changed, so a registered map keeps the update in memory
            // even when the write is skipped.
            if (destroyed) {
                result = "CANCELLED";
            }
            else {
                cache.write(file);
                result = "SAVED";
            }
        }
        catch (IOException | JSONException | IllegalArgumentException e) {
            result = "ERROR";
        }
        // Sent for every SET_DOWNLOADED intent, whatever the result, so the receiver always gets
        // KEY and PATH back.
        Intent broadcast = new Intent("com.garvevik.bird.sounds.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.garvevik.bird.sounds.extra.KEY", key);
        broadcast.putExtra("com.garvevik.bird.sounds.extra.PATH", path);
        broadcast.putExtra("com.garvevik.bird.sounds.extra.AUTOPLAY", intent.getBooleanExtra("com.garvevik.bird.sounds.extra.AUTOPLAY", false));
        // The cast selects the putExtra(String, Parcelable) overload. A missing extra is passed on
        // as null.
        broadcast.putExtra("com.garvevik.bird.sounds.extra.AUTOPLAY_INTENT", (Parcelable) intent.getParcelableExtra("com.garvevik.bird.sounds.extra.AUTOPLAY_INTENT"));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
