package com.torvevio.cheb.khaled.app.zrikaphone;

/**
 * Receives a track's loaded details (ShowTrackDetailsCallback).
 */
interface TrackDetailsCallback {
    void onTrackDetails(TrackDetails trackDetails);
}
