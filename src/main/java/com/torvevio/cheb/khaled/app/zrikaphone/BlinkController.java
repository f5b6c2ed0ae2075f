package com.torvevio.cheb.khaled.app.zrikaphone;

import android.os.Handler;

/**
 * Runs a blink step every delayMillis on the creating thread. The caller starts it by posting
 * blinkRunnable and setting running, and stops it by removing the callbacks and clearing running.
 */
final class BlinkController {
    final Handler handler = new Handler();
    final long delayMillis = 500;
    boolean running;
    final Runnable blinkRunnable;

    BlinkController(final Runnable blink) {
        blinkRunnable = new Runnable() {
            @Override
            public void run() {
                blink.run();
                if (running) {
                    handler.postDelayed(this, delayMillis);
                }
            }
        };
    }
}
