package com.garvevik.bird.sounds;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network. The context comes from
 * SoundboardApplication, which starts before any screen or service.
 */
public final class ConnectivityChecker {
    private static Context context;

    private ConnectivityChecker() {
    }

    static void init(Context ctx) {
        context = ctx.getApplicationContext();
    }

    public static boolean isAvailable() {
        if (context == null)
            return false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /**
     * Downloads need nothing more than a connected network.
     */
    public static boolean isDownloadAllowed() {
        return isAvailable();
    }
}
