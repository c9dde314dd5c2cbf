/*
 * Runs each request intent on the IntentService worker thread, so downloads wait in a queue and
 * run one at a time. onStartCommand records a cancel request on the main thread as soon as it
 * arrives. onHandleIntent checks those requests before it connects and before each buffer read, so
 * a cancel reaches both queued and running downloads. Every outcome goes out as a local broadcast
 * built by result, which copies the request's identifying extras. The target path is written only
 * by renaming a completed part file.
 */
package com.garvevik.bird.sounds;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, sending ACCEPT_HEADER and refusing a response whose
 * type is in UNACCEPTABLE_MIME_TYPES. The file is written next to TO_PATH and renamed when
 * complete. Broadcasts DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED and ERROR, each with
 * FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT. Action CANCEL (FROM_URI,
 * TIMESTAMP) stops the download of that uri requested up to TIMESTAMP, running or queued.
 */
public class FileDownloader extends IntentService {
    private static final String EXTRA = "com.garvevik.bird.sounds.extra.";
    private static final String ACTION_CANCEL = "com.garvevik.bird.sounds.FileDownloader.action.CANCEL";
    /**
     * Maps each uri to the timestamp of the most recent cancel request for it. The main thread
     * writes it and the worker thread reads and clears it, so the map must be concurrent.
     */
    private final Map<String, Long> cancelRequests = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Recorded here on the main thread, so a download already running sees it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()) && intent.getStringExtra(EXTRA + "FROM_URI") != null) {
            // Without a TIMESTAMP extra, the cancel covers every request of that uri made up to
            // now. Only one entry is kept per uri, so a second cancel replaces the first.
            cancelRequests.put(intent.getStringExtra(EXTRA + "FROM_URI"), intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String uri, long timestamp) {
        Long cancelTime = cancelRequests.get(uri);
        // A request is cancelled only if its timestamp is no later than the cancel time: a request
        // at 2000 against a cancel at 1500 still runs. The entry is removed on its first match, so
        // one cancel stops at most one request.
        return cancelTime != null && cancelTime >= timestamp && cancelRequests.remove(uri) != null;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel intents still reach this method through super.onStartCommand, but their work is
        // already done.
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        // A request without TIMESTAMP gets 0, so it matches any cancel of its uri whose time is
        // not below 0.
        long timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", 0);
        File target = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        // The download is written to a sibling, for example a.mp3.part, so the target never holds
        // a half-written file.
        File part = new File(target.getPath() + ".part");
        // Checked before any network work, so a request cancelled while it waited in the queue
        // opens no connection.
        if (isCancelled(fromUri, timestamp)) {
            send(result("CANCELLED", intent));
            return;
        }
        send(result("DOWNLOADING", intent));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any status outside 200–299 is an error: for example, 404 / 100 = 4 fails this test.
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            List<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null) {
                // Parameters are dropped and case is folded, so "Text/HTML; charset=utf-8" becomes
                // "text/html". The list must hold lower-case types to match.
                String mimeType = type.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptable.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType);
                }
            }
            // This is -1 when the server sends no length, and it is passed on unchanged as
            // TOTAL_BYTES.
            long total = connection.getContentLengthLong();
            long done = 0;
            long lastProgress = SystemClock.elapsedRealtime();
            boolean cancelled = false;
            // Creates the folder of the target, which is also the folder of the part file.
            target.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[16384];
                int n;
                // The cancel check runs before each read, so a cancel takes effect within one 16
                // KiB buffer. Because of the short-circuit, cancelled is true only when the loop
                // ended by cancel.
                while (!(cancelled = isCancelled(fromUri, timestamp)) && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    done += n;
                    // At most one progress broadcast is sent per 500 ms of elapsed realtime. No
                    // final progress broadcast is sent; DOWNLOADED follows instead.
                    if (SystemClock.elapsedRealtime() - lastProgress >= 500) {
                        lastProgress = SystemClock.elapsedRealtime();
                        send(result("PROGRESS", intent).putExtra(EXTRA + "PROGRESS_BYTES", done).putExtra(EXTRA + "TOTAL_BYTES", total));
                    }
                }
            }
            // The streams are already closed by try-with-resources here, so the part file can be
            // deleted or renamed.
            if (cancelled) {
                part.delete();
                send(result("CANCELLED", intent));
            }
            else if (part.renameTo(target)) {
                send(result("DOWNLOADED", intent));
            }
            else {
                throw new IOException("Unable to write " + target);
            }
        }
        catch (IOException e) {
            // This also covers a malformed FROM_URI, since MalformedURLException is an
            // IOException.
            part.delete();
            // Some exceptions carry no message, so toString is used in their place.
            send(result("ERROR", intent).putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage() != null ? e.getMessage() : e.toString()));
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Each action is this prefix plus name, for example ...broadcast.DOWNLOADED. A missing
     * AUTOPLAY extra becomes false.
     */
    private static Intent result(String name, Intent request) {
        Intent intent = new Intent("com.garvevik.bird.sounds.FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"));
        intent.putExtra(EXTRA + "TO_PATH", request.getStringExtra(EXTRA + "TO_PATH"));
        intent.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
        intent.putExtra(EXTRA + "AUTOPLAY", request.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        // The cast selects the Parcelable overload of putExtra; a missing AUTOPLAY_INTENT is
        // passed on as null.
        intent.putExtra(EXTRA + "AUTOPLAY_INTENT", (Parcelable) request.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
        return intent;
    }

    private void send(Intent intent) {
        // Receivers must register with LocalBroadcastManager to get these broadcasts.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
