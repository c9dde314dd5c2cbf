package com.garvevik.bird.sounds;

/**
 * Where a remote track is played from.
 */
public enum PlaybackSource {
    STREAM
}
