package com.torvevio.cheb.khaled.app.zrikaphone;

import android.widget.Toast;

/**
 * Implementation of a {@link Runnable} that informs the user that the
 * track information could not be loaded.
 */
final class ShowTrackInfoError implements Runnable {

    private final Audio233069 activity;

    ShowTrackInfoError(final Audio233069 activity) {
        super();

        this.activity = activity;
    }

    @Override
    public final void run() {
        // The progress dialog is removed before the error toast, so the user is not left waiting on it.
        activity.removeDialog(Audio233069.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(activity, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
