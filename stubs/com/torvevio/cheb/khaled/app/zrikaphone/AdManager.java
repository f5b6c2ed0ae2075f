// Stand-in for the ad service, which this app does not rebuild: it loads and shows no ad.
package com.torvevio.cheb.khaled.app.zrikaphone;

import android.app.Activity;
import android.widget.LinearLayout;

final class AdManager {
    private AdManager() {
    }

    /** Would fill adLayout with a content ad; the layout stays empty. */
    static void loadContentAd(Activity activity, LinearLayout adLayout) {
    }

    /** Would refresh the ads when a screen restarts. */
    static void onActivityRestart() {
    }
}
