package com.garvevik.bird.sounds;

import android.media.MediaMetadataRetriever;

/**
 * Tags of an audio file; a tag the file does not have is null. The description is the genre tag.
 */
public class AudioMetadata {
    public String title;
    public String album;
    public String artist;
    public String year;
    public String description;

    /**
     * Reads the tags from a retriever whose data source is set.
     */
    static AudioMetadata read(MediaMetadataRetriever retriever) {
        AudioMetadata metadata = new AudioMetadata();
        metadata.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        metadata.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        metadata.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        metadata.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        metadata.description = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
        return metadata;
    }
}
