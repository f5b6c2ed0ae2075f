package com.torvevio.cheb.khaled.app.zrikaphone;

/**
 * What was loaded for a track: its tag details, or null when it has none.
 */
final class TrackInfo {
    TrackDetails details;
}
