package com.torvevio.cheb.khaled.app.zrikaphone;

import java.io.Serializable;

/**
 * One track of an audio cache map: its file name in the cache folder, whether that file is
 * downloaded, and its status.
 */
public class CacheItem implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Where a track stands, both in the cache (download) and in the player (playback). */
    public enum Status {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, STOPPED, PAUSED
    }

    private static final CacheItem EMPTY = new CacheItem();

    public boolean downloaded;
    public String filename = "";
    public Status state = Status.NONE;
    public int value;

    public static CacheItem empty() {
        return EMPTY;
    }
}
