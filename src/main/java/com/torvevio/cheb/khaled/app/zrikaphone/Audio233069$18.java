package com.torvevio.cheb.khaled.app.zrikaphone;

/**
 * A {@link Runnable} implementation that fills the activity's editable track
 * metadata with empty details and shows the edit dialog.
 */
final class Audio233069$18 implements Runnable {

    private final Audio233069 activity;

    private final AudioItem trackAudioItem;

    /**
     * @param activity The owning activity.
     * @param aTrackAudioItem The {@link AudioItem} whose name and duration are
     *            taken over for editing.
     */
    Audio233069$18(final Audio233069 activity, final AudioItem aTrackAudioItem) {
        super();

        this.activity = activity;
        this.trackAudioItem = aTrackAudioItem;
    }

    @Override
    public final void run() {
        // Same sequence as the details callback, but every metadata field is left empty. Only the
        // name and duration come from the item.
        activity.removeDialog(3);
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
        activity.showDialog(2);
    }
}
