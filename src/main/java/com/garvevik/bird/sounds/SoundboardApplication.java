package com.garvevik.bird.sounds;

import android.app.Application;

/**
 * The program's start: hands the application context to the classes that need one before any
 * screen or service exists.
 */
public class SoundboardApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        ConnectivityChecker.init(this);
    }
}
