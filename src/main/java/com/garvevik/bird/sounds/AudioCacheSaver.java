package com.garvevik.bird.sounds;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the cache registered under FILENAME (AudioCacheService.getCache) to that file in the
 * app's files, then broadcasts SAVED, CANCELLED (stopped before writing) or ERROR with FILENAME.
 * It is started with startForegroundService, so it goes foreground on the "audio_cache" channel
 * while it works.
 */
public class AudioCacheSaver extends IntentService {
    private static final int NOTIFICATION_ID = 73852;
    private volatile boolean destroyed;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** Puts service in the foreground with a notification on the "audio_cache" channel. */
    static void goForeground(Service service, int id) {
        Notification notification = new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.ic_menu_save)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setShowWhen(false)
                .build();
        service.startForeground(id, notification);
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        goForeground(this, NOTIFICATION_ID);
        String fileName = intent.getStringExtra("com.garvevik.bird.sounds.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(fileName);
        String result = "ERROR";
        if (cache != null) {
            try {
                if (destroyed) {
                    result = "CANCELLED";
                }
                else {
                    cache.write(getFileStreamPath(fileName));
                    result = "SAVED";
                }
            }
            catch (IOException | JSONException e) {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.garvevik.bird.sounds.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.garvevik.bird.sounds.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
