package com.garvevik.bird.sounds;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * An ordered list of tracks with a current index and repeat and shuffle modes. equals is identity:
 * a reloaded or re-expanded copy is another object, but isSameAs it, because it keeps the id.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum Type { MANUAL }

    public enum AdvanceReason { MANUAL, TRACK_COMPLETED }

    /** The modes a list gets when it is given none; set by ensureDefaults. */
    private static RepeatMode defaultRepeatMode;
    private static ShuffleMode defaultShuffleMode;

    public String id;
    public int version;
    public String owner, folder, prefix, suffix;
    /** Asset paths are assetFolder + "/" + uri when it is not empty. */
    public String assetFolder;
    public List<AudioItem> items = new ArrayList<>();
    public RepeatMode repeatMode;
    public ShuffleMode shuffleMode;
    public int serviceState;
    private int currentIndex = -1;

    private Playlist() {
        ensureDefaults();
        repeatMode = defaultRepeatMode;
        shuffleMode = defaultShuffleMode;
    }

    /** The list that loader read. */
    Playlist(PlaylistLoader loader, Context ctx) {
        Playlist p = loader.playlist;
        id = p.id;
        version = p.version;
        owner = p.owner;
        folder = p.folder;
        prefix = p.prefix;
        suffix = p.suffix;
        assetFolder = p.assetFolder;
        items = new ArrayList<>(p.items);
        repeatMode = p.repeatMode;
        shuffleMode = p.shuffleMode;
    }

    static void ensureDefaults() {
        if (defaultRepeatMode == null) {
            defaultRepeatMode = RepeatMode.OFF;
        }
        if (defaultShuffleMode == null) {
            defaultShuffleMode = ShuffleMode.SEQUENTIAL;
        }
    }

    /** Online the list is loaded from (and saved to) a file that can hold remote tracks. */
    static boolean isExpandable(Context ctx) {
        return ConnectivityChecker.isAvailable();
    }

    int size() {
        return items == null ? 0 : items.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    /** An invalid index leaves no track current. */
    void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Moves to the next track; returns whether a track is current afterwards. With no current
     * track the first one becomes current. At the end OFF stops (false, index unchanged), the
     * other modes wrap around. ONE_TRACK keeps the track when it has completed by itself.
     */
    boolean next(AdvanceReason reason) {
        if (size() == 0) {
            return false;
        }
        if (repeatMode == RepeatMode.ONE_TRACK && reason == AdvanceReason.TRACK_COMPLETED && isValidIndex(currentIndex)) {
            return true;
        }
        if (isValidIndex(currentIndex + 1)) {
            currentIndex++;
            return true;
        }
        if (repeatMode == null || repeatMode == RepeatMode.OFF) {
            return false;
        }
        currentIndex = 0;
        return true;
    }

    /** Moves to the previous track, with next's rules at the start. */
    boolean previous() {
        if (size() == 0) {
            return false;
        }
        if (isValidIndex(currentIndex - 1)) {
            currentIndex--;
            return true;
        }
        if (repeatMode == null || repeatMode == RepeatMode.OFF) {
            return false;
        }
        currentIndex = size() - 1;
        return true;
    }

    /** Whether other is a copy of this list: the same id. */
    boolean isSameAs(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    private static AudioItem entry(String[] files, String[] titles, String[] descrs, String[] trackTypes, int i) {
        return new AudioItem(files[i], titles[i], descrs[i], AudioItem.Type.fromString(trackTypes[i]));
    }

    /** Builds the list from the track resource arrays; its assets lie in the root of the assets. */
    static class Builder {

        enum Source { RESOURCE_ARRAYS }

        public String key;
        public Source source;
        public Type type;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;
        public String ownerClassName;
        private final List<AudioItem> tracks = new ArrayList<>();

        Builder(Context ctx) {
        }

        Builder setTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            tracks.clear();
            for (int i = 0; i < files.length; i++) {
                tracks.add(entry(files, titles, descriptions, trackTypes, i));
            }
            return this;
        }

        /** A list with id key; without setTracks it has no tracks. */
        Playlist build() {
            Playlist p = new Playlist();
            p.id = key;
            p.owner = ownerClassName;
            p.assetFolder = "";
            p.items.addAll(tracks);
            if (repeatMode != null) {
                p.repeatMode = repeatMode;
            }
            if (shuffleMode != null) {
                p.shuffleMode = shuffleMode;
            }
            return p;
        }
    }

    /**
     * Reads and writes a list as JSON in the app's private files. state is set to CANCELLED from
     * another thread to stop a load.
     */
    static class PlaylistLoader {

        enum LoaderState { IDLE, RUNNING, FINISHED, CANCELLED, FAILED }

        private static final AtomicReferenceFieldUpdater<PlaylistLoader, LoaderState> STATE =
            AtomicReferenceFieldUpdater.newUpdater(PlaylistLoader.class, LoaderState.class, "state");

        public volatile LoaderState state = LoaderState.IDLE;
        /** When the file was saved. */
        public long loadedTimeMillis;
        private Playlist playlist;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Whether the load was stopped before it finished; false after a completed load. */
        boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /** A missing file throws FileNotFoundException, an unreadable or malformed one IOException. */
        void load(Context ctx, String filename) throws IOException {
            if (!STATE.compareAndSet(this, LoaderState.IDLE, LoaderState.RUNNING)) {
                return;
            }
            try {
                String text;
                try (InputStream in = ctx.openFileInput(filename)) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        bytes.write(buffer, 0, n);
                    }
                    text = bytes.toString("UTF-8");
                }
                if (state == LoaderState.CANCELLED) {
                    return;
                }
                JSONObject o = new JSONObject(text);
                Playlist p = new Playlist();
                p.id = str(o, "id");
                p.version = o.getInt("version");
                p.owner = str(o, "owner");
                p.folder = str(o, "folder");
                p.prefix = str(o, "prefix");
                p.suffix = str(o, "suffix");
                p.assetFolder = str(o, "assetFolder");
                if (!o.isNull("repeatMode")) {
                    p.repeatMode = RepeatMode.valueOf(o.getString("repeatMode"));
                }
                if (!o.isNull("shuffleMode")) {
                    p.shuffleMode = ShuffleMode.valueOf(o.getString("shuffleMode"));
                }
                JSONArray a = o.getJSONArray("items");
                for (int i = 0; i < a.length() && state != LoaderState.CANCELLED; i++) {
                    JSONObject j = a.getJSONObject(i);
                    AudioItem item = new AudioItem(str(j, "uri"), str(j, "title"), str(j, "description"),
                        AudioItem.Type.valueOf(j.getString("type")));
                    item.folder = str(j, "folder");
                    item.genre = str(j, "genre");
                    item.year = str(j, "year");
                    p.items.add(item);
                }
                loadedTimeMillis = o.getLong("savedTimeMillis");
                playlist = p;
            } catch (JSONException | IllegalArgumentException e) {
                STATE.compareAndSet(this, LoaderState.RUNNING, LoaderState.FAILED);
                throw new IOException("Malformed playlist file " + filename, e);
            } catch (IOException e) {
                STATE.compareAndSet(this, LoaderState.RUNNING, LoaderState.FAILED);
                throw e;
            }
            STATE.compareAndSet(this, LoaderState.RUNNING, LoaderState.FINISHED);
        }

        /** Writes the list with the time of saving, which becomes loadedTimeMillis. */
        void save(Context ctx, String filename) throws IOException {
            state = LoaderState.RUNNING;
            long now = System.currentTimeMillis();
            try {
                JSONObject o = new JSONObject();
                o.put("id", playlist.id);
                o.put("version", playlist.version);
                o.put("owner", playlist.owner);
                o.put("folder", playlist.folder);
                o.put("prefix", playlist.prefix);
                o.put("suffix", playlist.suffix);
                o.put("assetFolder", playlist.assetFolder);
                o.put("repeatMode", playlist.repeatMode == null ? null : playlist.repeatMode.name());
                o.put("shuffleMode", playlist.shuffleMode == null ? null : playlist.shuffleMode.name());
                o.put("savedTimeMillis", now);
                JSONArray a = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject j = new JSONObject();
                    j.put("uri", item.uri);
                    j.put("title", item.title);
                    j.put("description", item.description);
                    j.put("type", item.type.name());
                    j.put("folder", item.folder);
                    j.put("genre", item.genre);
                    j.put("year", item.year);
                    a.put(j);
                }
                o.put("items", a);
                byte[] bytes = o.toString().getBytes(StandardCharsets.UTF_8);
                try (OutputStream out = ctx.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(bytes);
                }
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
            loadedTimeMillis = now;
            state = LoaderState.FINISHED;
        }

        /** The string at key, or null when it is missing (put with a null value leaves it out). */
        private static String str(JSONObject o, String key) throws JSONException {
            return o.isNull(key) ? null : o.getString(key);
        }
    }

    /**
     * Builds a new copy of a list from the track resource arrays under the old id and version.
     * cancel() may be called from another thread; build() then stops and returns null.
     */
    static class PlaylistExpander {

        enum ExpanderState { IDLE, RUNNING, FINISHED, CANCELLED }

        /** Carried over from the list being replaced. */
        public String owner, folder, prefix, suffix;
        public volatile ExpanderState state = ExpanderState.IDLE;
        private volatile boolean cancelled;
        private final String id;
        private final int version;
        private String[] files, titles, descrs, trackTypes;

        PlaylistExpander(String id, int version) {
            this.id = id;
            this.version = version;
        }

        void cancel() {
            cancelled = true;
            state = ExpanderState.CANCELLED;
        }

        boolean isCancelled() {
            return cancelled;
        }

        PlaylistExpander setEntries(String[] files, String[] titles, String[] descrs, String[] trackTypes) {
            this.files = files;
            this.titles = titles;
            this.descrs = descrs;
            this.trackTypes = trackTypes;
            return this;
        }

        Playlist build() {
            state = ExpanderState.RUNNING;
            Playlist p = new Playlist();
            p.id = id;
            p.version = version;
            p.owner = owner;
            p.folder = folder;
            p.prefix = prefix;
            p.suffix = suffix;
            p.assetFolder = "";
            for (int i = 0; i < files.length && !cancelled; i++) {
                p.items.add(entry(files, titles, descrs, trackTypes, i));
            }
            if (cancelled) {
                state = ExpanderState.CANCELLED;
                return null;
            }
            state = ExpanderState.FINISHED;
            return p;
        }
    }
}
