package com.torvevio.cheb.khaled.app.zrikaphone;

/**
 * A {@link TrackDetailsCallback} implementation that fills the activity's
 * editable track metadata from the loaded track details and shows the
 * edit dialog.
 */
final class Audio233069$17 implements TrackDetailsCallback {

    private final Audio233069 activity;

    private final AudioItem trackAudioItem;

    /**
     * @param activity The owning activity.
     * @param aTrackAudioItem The {@link AudioItem} for which this callback should be
     *            registered to load the track details for.
     */
    Audio233069$17(final Audio233069 activity, final AudioItem aTrackAudioItem) {
        super();

        this.activity = activity;
        this.trackAudioItem = aTrackAudioItem;
    }

    @Override
    public final void onTrackDetails(final TrackDetails trackDetails) {
        // Dialog 3 is removed and the loader disposed before anything else, so only dialog 2
        // remains when this finishes.
        activity.removeDialog(3);
        activity.disposeTrackDetailsLoader();
        activity.trackInfoTitle = this.trackAudioItem.name;
        if (trackDetails != null) {
            activity.trackInfoArtist = trackDetails.artist;
            activity.trackInfoAlbum = trackDetails.album;
            activity.genre = trackDetails.genre;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.genre = "";
        }
        activity.trackInfoDescription = "";
        activity.duration = this.trackAudioItem.duration;
        // This must run after every field is set so the saved state matches what dialog 2 shows.
        activity.saveEditState();
        activity.showingTrackInfo = true; // Details of the track are loaded.
        activity.cancelMetadataBroadcastInterval();
        activity.showDialog(2);
    }
}
