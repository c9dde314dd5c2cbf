package com.garvevik.bird.sounds;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote file from its uri. The listener gets them on the main thread, or
 * null when the uri cannot be read.
 */
public class UrlMetadataTask extends TrackInfoTask<String, AudioMetadata> {
    private final TrackMetadataListener listener;

    public UrlMetadataTask(TrackMetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected AudioMetadata doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The headers form takes a network uri; the one-argument form takes a file path.
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return AudioMetadata.read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException | RuntimeException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(AudioMetadata metadata) {
        listener.onMetadataLoaded(metadata);
    }
}
