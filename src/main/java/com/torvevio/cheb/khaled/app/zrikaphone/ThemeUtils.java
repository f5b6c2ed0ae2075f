package com.torvevio.cheb.khaled.app.zrikaphone;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours and themes from theme attributes.
 */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource an attribute of the context's theme names (a style, a colour ...), 0 when none. */
    static int resolveAttribute(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        return value.resourceId != 0 ? value.resourceId : value.data;
    }

    /** The context's theme with the style themeId laid over it. */
    static Resources.Theme obtainTheme(Context context, int themeId) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.setTo(context.getTheme());
        theme.applyStyle(themeId, true);
        return theme;
    }

    /** The colour of icons and text drawn on a surface of this theme: its primary text colour. */
    static int getIconColor(Resources.Theme theme) {
        TypedArray a = theme.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
        int color = a.getColor(0, Color.WHITE);
        a.recycle();
        return color;
    }

    /**
     * The colour of the shuffle and repeat indicators while their mode is off: iconColor faded to
     * the theme's disabled alpha, so that on and off tell apart.
     */
    static int getInactiveIconColor(Resources.Theme theme, int iconColor) {
        TypedArray a = theme.obtainStyledAttributes(new int[] { android.R.attr.disabledAlpha });
        float alpha = a.getFloat(0, 0.5f);
        a.recycle();
        return (iconColor & 0x00FFFFFF) | (Math.round(Color.alpha(iconColor) * alpha) << 24);
    }

    /** The colour a colour attribute of the context's theme holds. */
    static int getColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }
}
