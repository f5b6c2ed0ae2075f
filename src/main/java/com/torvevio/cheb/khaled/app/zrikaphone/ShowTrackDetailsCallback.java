package com.torvevio.cheb.khaled.app.zrikaphone;

/**
 * A {@link TrackDetailsCallback} implementation that fills the activity's
 * track-info fields from the loaded track details and shows the
 * track-info dialog.
 */
final class ShowTrackDetailsCallback implements TrackDetailsCallback {

    private final Audio233069 activity;

    private final AudioItem trackAudioItem;

    /**
     * @param activity The owning activity.
     * @param aTrackAudioItem The {@link AudioItem} for which this callback should be
     *            registered to load the track details for.
     */
    ShowTrackDetailsCallback(final Audio233069 activity, final AudioItem aTrackAudioItem) {
        super();

        this.activity = activity;
        this.trackAudioItem = aTrackAudioItem;
    }

    @Override
    public final void onTrackDetails(final TrackDetails trackDetails) {
        // The progress dialog is removed and the loader disposed before anything else, so only the
        // info dialog remains when this finishes.
        activity.removeDialog(Audio233069.DIALOG_GETTING_TRACK_INFO);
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
        // This must run after every field is set so the saved state matches what the info dialog shows.
        activity.saveEditState();
        activity.showingTrackInfo = true; // Details of the track are loaded.
        activity.cancelMetadataBroadcastInterval();
        activity.showDialog(Audio233069.DIALOG_TRACK_INFO);
    }
}
