/*
 * Reads the user's chosen playback source from the default shared preferences, and falls back to
 * STREAM when none is stored.
 */
package com.garvevik.bird.sounds;

import android.content.Context;
import android.preference.PreferenceManager;

public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /**
     * The stored playback source, STREAM when none is stored.
     */
    public static PlaybackSource getPlaybackSource(Context context) {
        String source = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("playback_source", PlaybackSource.STREAM.name());
        // valueOf needs the exact constant name, so a stored string that names no PlaybackSource
        // throws IllegalArgumentException.
        return PlaybackSource.valueOf(source);
    }
}
