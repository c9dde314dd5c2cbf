package com.garvevik.bird.sounds;

/**
 * Receives the tags read by AssetMetadataTask or UrlMetadataTask, on the main thread.
 */
public interface TrackMetadataListener {
    /**
     * @param metadata the tags read, or null when the source could not be read
     */
    void onMetadataLoaded(AudioMetadata metadata);
}
