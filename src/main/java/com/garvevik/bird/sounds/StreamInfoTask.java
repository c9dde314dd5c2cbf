package com.garvevik.bird.sounds;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads a stream server's status page "7.html", at the stream's scheme, host and port, into a
 * StreamInfo. The listener is called on the main thread; a cancelled task calls none.
 */
public class StreamInfoTask extends TrackInfoTask<String, StreamInfo> {

    public interface Listener {
        void onStreamInfoLoaded(StreamInfo info);

        void onStreamInfoFailed();
    }

    private static final int TIMEOUT_MILLIS = 15000;

    private final Listener listener;

    public StreamInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamInfo doInBackground(String... params) {
        HttpURLConnection connection = null;
        try {
            Uri stream = Uri.parse(params[0]);
            String port = stream.getPort() != -1 ? ":" + stream.getPort() : "";
            URL url = new URL(stream.getScheme() + "://" + stream.getHost() + port + "/7.html");
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // The server answers with the audio stream instead of the page unless asked by a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            String page;
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                page = new String(out.toByteArray(), StandardCharsets.UTF_8);
            }
            // The line is the page body: drop the tags around it.
            return StreamInfo.parse(page.replaceAll("<[^>]*>", ""));
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        if (info != null) {
            listener.onStreamInfoLoaded(info);
        } else {
            listener.onStreamInfoFailed();
        }
    }
}
