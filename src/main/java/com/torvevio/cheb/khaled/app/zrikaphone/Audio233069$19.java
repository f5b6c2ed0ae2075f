package com.torvevio.cheb.khaled.app.zrikaphone;

import android.widget.Toast;

/**
 * Implementation of a {@link Runnable} that informs the user that the
 * track information could not be loaded.
 */
final class Audio233069$19 implements Runnable {

    private final Audio233069 activity;

    Audio233069$19(final Audio233069 activity) {
        super();

        this.activity = activity;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before the error toast, so the user is not left waiting on it.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
