package com.torvevio.cheb.khaled.app.zrikaphone;

/**
 * Something that follows the events of an audio cache.
 */
public interface CacheEventListener {

    /** Told when the status of a cached track changes. */
    interface StatusListener {
        void onStatusChanged(String uri, CacheItem.Status status);
    }
}
