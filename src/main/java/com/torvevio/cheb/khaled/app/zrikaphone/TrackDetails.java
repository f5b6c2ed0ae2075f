package com.torvevio.cheb.khaled.app.zrikaphone;

/**
 * A track's tag details, shown in the track-info dialog.
 */
final class TrackDetails {
    String artist;
    String album;
    String genre;
}
