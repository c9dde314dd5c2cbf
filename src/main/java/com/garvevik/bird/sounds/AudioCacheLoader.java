/*
 * Runs on the IntentService worker thread, one intent at a time. onDestroy runs on the main
 * thread, so the destroyed flag is volatile and the worker sees it after a long read. The result
 * string becomes the suffix of the broadcast action, so a receiver can filter on a single outcome.
 */
package com.garvevik.bird.sounds;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files and registers the map under that name with
 * AudioCacheService before broadcasting LOADED. FILE_NOT_FOUND, CANCELLED (the service was
 * stopped while reading) or ERROR otherwise. Every broadcast carries FILENAME and
 * MERGE_AND_DELETE back.
 */
public class AudioCacheLoader extends IntentService {
    private volatile boolean destroyed;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.garvevik.bird.sounds.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("com.garvevik.bird.sounds.extra.MERGE_AND_DELETE", false);
        // Starts as ERROR, so a missing or empty FILENAME still sends an ERROR broadcast.
        String result = "ERROR";
        if (fileName != null && fileName.length() > 0) {
            // Resolves the name inside the app's private files directory.
            File file = getFileStreamPath(fileName);
            if (!file.exists()) {
                result = "FILE_NOT_FOUND";
            }
            else {
                try {
                    AudioCacheMap cache = AudioCacheMap.read(file);
                    // Checked after the read, which can be slow, so a service stopped during the
                    // read registers nothing.
                    if (destroyed) {
                        result = "CANCELLED";
                    }
                    else {
                        AudioCacheService.registerCache(fileName, cache);
                        result = "LOADED";
                    }
                }
                catch (IOException | JSONException | IllegalArgumentException e) {
                    result = "ERROR";
                }
            }
        }
        // For example, a successful read sends an action ending in ".broadcast.LOADED".
        Intent broadcast = new Intent("com.garvevik.bird.sounds.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.garvevik.bird.sounds.extra.FILENAME", fileName);
        broadcast.putExtra("com.garvevik.bird.sounds.extra.MERGE_AND_DELETE", mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
