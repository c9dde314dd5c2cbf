/*
 * Handles each request on the IntentService worker thread. onHandleIntent reads the item, the
 * asset folder and the type from extras. setSound maps the type to a public folder and a
 * MediaStore kind column, copies the sound there, inserts a MediaStore row for it and makes that
 * row the default. An IOException from the copy or a SecurityException is caught, so every request
 * ends in exactly one of the two broadcasts.
 */
package com.garvevik.bird.sounds;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Copies a track to the shared Ringtones, Notifications or Alarms folder, records it in MediaStore
 * as that kind of sound and makes it the default for its RingtoneManager type. Sends RINGTONE_SET
 * through LocalBroadcastManager when done, or ERROR when it cannot.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Extra holding the AudioItem; without it nothing is copied and ERROR is sent.
     */
    static final String AUDIO_ITEM = "com.garvevik.bird.sounds.SetRingtoneService.AUDIO_ITEM";
    /**
     * Extra with the playlist's asset folder, which is joined in front of an asset item's uri;
     * null or empty means the assets root.
     */
    static final String AUDIO_FOLDER = "com.garvevik.bird.sounds.SetRingtoneService.AUDIO_FOLDER";
    /**
     * Extra with the RingtoneManager type; any value other than the three handled types leads to
     * ERROR.
     */
    static final String RINGTONE_TYPE = "com.garvevik.bird.sounds.SetRingtoneService.RINGTONE_TYPE";
    static final String RINGTONE_SET = "com.garvevik.bird.sounds.SetRingtoneService.RINGTONE_SET";
    static final String ERROR = "com.garvevik.bird.sounds.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        // The name labels the worker thread.
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String assetFolder = intent.getStringExtra(AUDIO_FOLDER);
        // The -1 used when the extra is absent matches no case in setSound.
        int type = intent.getIntExtra(RINGTONE_TYPE, -1);
        boolean set = false;
        try {
            // The null check short-circuits, so a missing item leaves set false without calling
            // setSound.
            set = item != null && setSound(item, assetFolder, type);
        } catch (IOException | SecurityException e) {
            // the copy failed, or the system refused the settings change
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(set ? RINGTONE_SET : ERROR));
    }

    /**
     * Returns false for an unknown type or a refused insert; a failed copy throws instead.
     */
    private boolean setSound(AudioItem item, String assetFolder, int type) throws IOException {
        String directory;
        String kindColumn;
        // Each type sets a folder and its flag column together, so a new type needs both.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                kindColumn = MediaStore.Audio.AudioColumns.IS_RINGTONE;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                kindColumn = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                kindColumn = MediaStore.Audio.AudioColumns.IS_ALARM;
                break;
            default:
                return false;
        }

        // Copy the asset (from the playlist's asset folder, "" being the assets root) or the file.
        File folder = Environment.getExternalStoragePublicDirectory(directory);
        // mkdirs also returns false when the folder already exists; a folder that is still missing
        // makes FileOutputStream throw FileNotFoundException, which is an IOException.
        folder.mkdirs();
        // The copy is named after the uri's last segment, so "birds/wren.mp3" becomes "wren.mp3";
        // a file of that name already there is overwritten.
        File target = new File(folder, new File(item.uri).getName());
        // Folder "birds" and uri "wren.mp3" give "birds/wren.mp3"; an item that is not an asset
        // reads its uri as a file path.
        String assetPath = assetFolder == null || assetFolder.isEmpty() ? item.uri : assetFolder + "/" + item.uri;
        // Both streams are closed before the MediaStore insert, even when the copy throws.
        try (InputStream in = item.isAsset() ? getAssets().open(assetPath) : new FileInputStream(item.uri);
             OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int n;
            // read returns -1 at the end of the stream, which ends the loop.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
        // A null or empty title falls back to the file name.
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && !item.title.isEmpty() ? item.title : target.getName());
        // The type is guessed from the extension and can be null when the extension is unknown.
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(target.getName()));
        // All four kind flags are cleared first, so the row is marked only as the chosen kind.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, false);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, false);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, false);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        values.put(kindColumn, true);

        // insert returns null when the provider refuses the row, and then the default is left
        // unchanged.
        Uri soundUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (soundUri == null) {
            return false;
        }
        // Points the type's system default at the new row.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
        return true;
    }
}
