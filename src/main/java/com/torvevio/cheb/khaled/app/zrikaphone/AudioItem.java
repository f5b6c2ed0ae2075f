package com.torvevio.cheb.khaled.app.zrikaphone;

import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

/**
 * One track of a playlist: where it is played from and what is shown of it.
 */
public class AudioItem implements Parcelable {

    /** The kind of track, as named in the track-types array. */
    public enum Type {
        TRACK, LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /** "stream" or "live_stream" is a live stream; anything else a track. */
        public static Type fromString(String value) {
            return value != null && (value.equalsIgnoreCase("stream")
                    || value.equalsIgnoreCase("live_stream")) ? LIVE_STREAM : TRACK;
        }
    }

    private static final AudioItem EMPTY = new AudioItem();

    public String uri = "";
    public String title = "";
    public String artist = "";
    public String album = "";
    public String year = "";
    public String description = "";
    public String name = "";
    public int duration;
    public Type type = Type.TRACK;

    public AudioItem() {
    }

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.name = title;
        this.type = type;
    }

    protected AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        description = in.readString();
        name = in.readString();
        duration = in.readInt();
        type = Type.valueOf(in.readString());
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isWebUrl() {
        return URLUtil.isHttpUrl(uri) || URLUtil.isHttpsUrl(uri);
    }

    /** A track without a scheme is a file under the playlist's asset folder. */
    public boolean isAsset() {
        return uri != null && uri.length() > 0 && !uri.contains(":") && !uri.startsWith("/");
    }

    /** Only web tracks can be fetched into the cache. */
    public boolean isDownloadable() {
        return isWebUrl();
    }

    /** Trims the URI and drops a trailing slash, so that two spellings of one track compare equal. */
    public static String normalizeUri(String uri) {
        if (uri == null) return "";
        String result = uri.trim();
        return result.endsWith("/") ? result.substring(0, result.length() - 1) : result;
    }

    /** The same track: equal URIs and titles, two nulls included. */
    public static boolean isSame(AudioItem a, AudioItem b) {
        if (a == b) return true;
        if (a == null || b == null) return false;
        return normalizeUri(a.uri).equals(normalizeUri(b.uri)) && ObjectUtils.equal(a.title, b.title);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AudioItem)) return false;
        AudioItem other = (AudioItem) o;
        return ObjectUtils.equal(uri, other.uri) && ObjectUtils.equal(title, other.title)
                && ObjectUtils.equal(artist, other.artist) && ObjectUtils.equal(album, other.album)
                && ObjectUtils.equal(year, other.year) && ObjectUtils.equal(description, other.description)
                && ObjectUtils.equal(name, other.name) && duration == other.duration && type == other.type;
    }

    @Override
    public int hashCode() {
        return uri == null ? 0 : uri.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(description);
        dest.writeString(name);
        dest.writeInt(duration);
        dest.writeString(type.name());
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
