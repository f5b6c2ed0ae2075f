package com.torvevio.cheb.khaled.app.zrikaphone;

/**
 * What a stream server's status page, or a track's embedded metadata, tells of a track.
 */
public class StreamInfo {
    private static final StreamInfo EMPTY = new StreamInfo();

    /** 1 when the server is up and has a source, else 0. */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** In kbit/s. */
    public int bitrate;
    String streamTitle = "";

    public String getStreamTitle() {
        return streamTitle;
    }

    /** The one instance that stands for no info: callers compare with it by reference. */
    public static StreamInfo empty() {
        return EMPTY;
    }
}
