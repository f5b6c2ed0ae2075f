package com.torvevio.cheb.khaled.app.zrikaphone;

/**
 * A {@link Runnable} implementation that fills the activity's track-info
 * fields with empty details and shows the track-info dialog.
 */
final class ShowTrackInfoWithoutDetails implements Runnable {

    private final Audio233069 activity;

    private final AudioItem trackAudioItem;

    /**
     * @param activity The owning activity.
     * @param aTrackAudioItem The {@link AudioItem} whose name and duration are
     *            taken over for the dialog.
     */
    ShowTrackInfoWithoutDetails(final Audio233069 activity, final AudioItem aTrackAudioItem) {
        super();

        this.activity = activity;
        this.trackAudioItem = aTrackAudioItem;
    }

    @Override
    public final void run() {
        // Same sequence as the details callback, but every metadata field is left empty. Only the
        // name and duration come from the item.
        activity.removeDialog(Audio233069.DIALOG_GETTING_TRACK_INFO);
        activity.disposeTrackDetailsLoader();
        activity.cancelMetadataBroadcastInterval();
        activity.trackInfoTitle = this.trackAudioItem.name;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.genre = "";
        activity.trackInfoDescription = "";
        activity.duration = this.trackAudioItem.duration;
        // This runs after all fields are set and before the dialog is shown.
        activity.saveEditState();
        activity.showingTrackInfo = true;
        activity.showDialog(Audio233069.DIALOG_TRACK_INFO);
    }
}
