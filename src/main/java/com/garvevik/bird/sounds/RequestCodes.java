package com.garvevik.bird.sounds;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Gives each PendingIntent its own request code, so one does not replace another.
 */
public final class RequestCodes {
    private static final AtomicInteger lastCode = new AtomicInteger();

    private RequestCodes() {
    }

    public static int next() {
        return lastCode.incrementAndGet();
    }
}
