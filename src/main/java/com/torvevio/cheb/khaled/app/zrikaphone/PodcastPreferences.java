package com.torvevio.cheb.khaled.app.zrikaphone;

import android.content.Context;

/**
 * The player settings.
 */
final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /** The player in use; the app has no setting to choose another, so it is always STREAM. */
    static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
