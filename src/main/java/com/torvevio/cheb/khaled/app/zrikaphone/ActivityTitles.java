package com.torvevio.cheb.khaled.app.zrikaphone;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The titles of the app's screens.
 */
final class ActivityTitles {
    private ActivityTitles() {
    }

    /** The manifest label of the screen at index of activity_000_classes; its class name when the manifest has no such screen. */
    static String get(Context context, int index) {
        String name = context.getResources().getStringArray(R.array.activity_000_classes)[index];
        PackageManager pm = context.getPackageManager();
        try {
            return pm.getActivityInfo(new ComponentName(context.getPackageName(),
                    context.getPackageName() + "." + name), 0).loadLabel(pm).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return name;
        }
    }
}
