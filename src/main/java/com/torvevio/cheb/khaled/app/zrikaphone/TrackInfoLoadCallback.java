package com.torvevio.cheb.khaled.app.zrikaphone;

/**
 * A {@link TrackInfoLoader.LoadCallback} that hands loaded track information
 * for an {@link AudioItem} to the activity and records load errors.
 */
final class TrackInfoLoadCallback implements TrackInfoLoader.LoadCallback {

    private final Audio233069 activity;

    private final AudioItem trackAudioItem;

    /**
     * @param activity The owning activity.
     * @param aTrackAudioItem The {@link AudioItem} for which this callback should be
     *            registered to load the track details for.
     */
    TrackInfoLoadCallback(final Audio233069 activity, final AudioItem aTrackAudioItem) {
        super();

        this.activity = activity;
        this.trackAudioItem = aTrackAudioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        // The item captured at construction is paired with the loaded info.
        activity.loadTrackFromTrackInfo(this.trackAudioItem, info);
    }

    @Override
    public final void onError(final String error, final int reason) {
        // Only these two reasons keep the error message.
        if (reason != -3 && reason != -1) {
            return;
        }
        // This overwrites any earlier message. Other reasons leave the previous message in place.
        activity.errorMessage = error;
    }
}
