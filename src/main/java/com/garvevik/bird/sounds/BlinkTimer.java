package com.garvevik.bird.sounds;

/**
 * Holds the task that blinks a view; Audio73851 creates it with the task to run.
 */
public class BlinkTimer {
    private final Runnable task;

    public BlinkTimer(Runnable task) {
        this.task = task;
    }
}
