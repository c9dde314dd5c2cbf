package com.garvevik.bird.sounds;

/**
 * The soundboard's player: an AudioService whose actions use the soundboard prefix.
 */
public class SoundboardService extends AudioService {

    @Override
    protected String getActionPrefix() {
        return "com.garvevik.bird.sounds.soundboard.action.";
    }
}
