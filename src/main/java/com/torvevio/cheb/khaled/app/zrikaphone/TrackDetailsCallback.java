package com.torvevio.cheb.khaled.app.zrikaphone;

/**
 * Receives a track's loaded details (Audio233069$17).
 */
interface TrackDetailsCallback {
    void onTrackDetails(TrackDetails trackDetails);
}
