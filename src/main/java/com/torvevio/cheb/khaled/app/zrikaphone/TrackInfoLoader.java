package com.torvevio.cheb.khaled.app.zrikaphone;

/**
 * Track information loading: the callback through which a track's loaded information, or the
 * reason it failed, reaches the screen (TrackInfoLoadCallback).
 */
final class TrackInfoLoader {
    private TrackInfoLoader() {
    }

    interface LoadCallback {
        void onTrackInfo(TrackInfo info);

        /** reason -1 or -3 keeps error as the screen's error message. */
        void onError(String error, int reason);
    }
}
