package com.garvevik.bird.sounds;

/**
 * A stream server's status as its "7.html" page gives it.
 */
public class StreamInfo {
    private static final StreamInfo EMPTY = new StreamInfo();

    /** Nonzero while the server has a source on the air. */
    public int serverStatus;
    public int currentListeners;
    /** The number of listener slots, that currentListeners is shown against. */
    public int currentListenersLimit;
    public int peakListeners;
    public int maxListeners;
    /** In kbit/s. */
    public int bitrate;
    private String streamTitle = "";

    /**
     * The one shared instance that stands for no info; compare with it by identity.
     */
    public static StreamInfo empty() {
        return EMPTY;
    }

    /**
     * Parses the page's line "current,status,peak,max,unique,bitrate,title". The title may hold
     * commas. Throws IllegalArgumentException when the line does not parse.
     */
    static StreamInfo parse(String line) {
        String[] fields = line.trim().split(",", 7);
        if (fields.length < 7) {
            throw new IllegalArgumentException("Not a stream status line: " + line);
        }
        StreamInfo info = new StreamInfo();
        info.currentListeners = Integer.parseInt(fields[0].trim());
        info.serverStatus = Integer.parseInt(fields[1].trim());
        info.peakListeners = Integer.parseInt(fields[2].trim());
        info.maxListeners = Integer.parseInt(fields[3].trim());
        info.currentListenersLimit = info.maxListeners;
        Integer.parseInt(fields[4].trim()); // unique listeners: must parse, not shown
        info.bitrate = Integer.parseInt(fields[5].trim());
        info.streamTitle = fields[6].trim();
        return info;
    }

    public String getStreamTitle() {
        return streamTitle;
    }
}
