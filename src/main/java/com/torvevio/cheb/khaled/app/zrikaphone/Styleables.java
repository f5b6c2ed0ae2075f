package com.torvevio.cheb.khaled.app.zrikaphone;

/**
 * Attribute arrays read by index from the app's custom views, in ascending resource-id order.
 */
final class Styleables {
    static final class Styleable {
        /** 0: adjust flags, 1: height ratio, 2: ancestor id, 3: width ratio. */
        static final int[] AspectRatioImageView = { R.attr.arivAdjust, R.attr.arivHeightRatio,
                R.attr.arivParentId, R.attr.arivWidthRatio };
    }
}
