package com.garvevik.bird.sounds;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * One track: an asset file name, an absolute file path or an http(s) uri. Parcelable, so it can
 * travel in a Bundle or an Intent; equals compares every field.
 */
public class AudioItem implements Parcelable {

    public enum Type {
        FILE, LIVE_STREAM;

        boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /** An Audio73851_track_types entry: "stream" is a live stream, anything else a file. */
        static Type fromString(String trackType) {
            return "stream".equalsIgnoreCase(trackType) ? LIVE_STREAM : FILE;
        }
    }

    public String uri, title, description, folder, genre, year;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    private AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        folder = in.readString();
        genre = in.readString();
        year = in.readString();
        String typeName = in.readString();
        type = typeName == null ? null : Type.valueOf(typeName);
    }

    boolean isRemote() {
        return uri != null
            && (uri.regionMatches(true, 0, "http://", 0, 7) || uri.regionMatches(true, 0, "https://", 0, 8));
    }

    /** A name inside the assets folder: neither remote nor an absolute path. */
    boolean isAsset() {
        return uri != null && !isRemote() && !uri.startsWith("/");
    }

    /** A remote file can be downloaded to the cache; a live stream never ends, so it cannot. */
    boolean isDownloadable() {
        return isRemote() && type != Type.LIVE_STREAM;
    }

    /** Stands for "no item"; its empty uri matches no track. */
    static AudioItem empty() {
        return new AudioItem("", "", "", Type.FILE);
    }

    static String normalizeUri(String uri) {
        return uri == null ? null : uri.trim();
    }

    /** Whether a and b name the same track: their normalized uris are equal, ignoring case. */
    static boolean isSameItem(AudioItem a, AudioItem b) {
        return a != null && b != null && a.uri != null && b.uri != null
            && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return Objects.equals(uri, other.uri) && Objects.equals(title, other.title)
            && Objects.equals(description, other.description) && Objects.equals(folder, other.folder)
            && Objects.equals(genre, other.genre) && Objects.equals(year, other.year) && type == other.type;
    }

    @Override
    public int hashCode() {
        return Objects.hash(uri, title, description, folder, genre, year, type);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(folder);
        dest.writeString(genre);
        dest.writeString(year);
        dest.writeString(type == null ? null : type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
