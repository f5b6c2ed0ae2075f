/*
 * Sizes an ImageView so its drawable keeps its intrinsic aspect ratio inside the space the parent
 * offers, and can also cap that space at a fraction of a chosen ancestor's size. The constructor
 * reads the adjust flags, ancestor id and the two ratios once from XML attributes. onMeasure then
 * subtracts padding from the offered size, applies any ancestor cap, and passes EXACTLY specs to
 * ImageView for the dimensions it derives.
 */
package com.torvevio.cheb.khaled.app.zrikaphone;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Arbitrary Aspect Ratio ImageView.
 * 
 * Ensures a drawable is scaled to fit into the desired aspect ratio. Can be set
 * to adjust width only, height only or both width and height. Can also be set
 * to limit its size to a ratio of a given ancestor view.
 * 
 * @see android.widget.ImageView
 */
public class AspectRatioImageView extends ImageView {

    private final boolean adjustWidth;
    private final boolean adjustHeight;
    private final int parentId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(final Context context, final AttributeSet attrs,
            final int defStyle) {
        super(context, attrs, defStyle);
        final TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.AspectRatioImageView, defStyle, 0);
        final int adjustVal = a.getInt(R.styleable.AspectRatioImageView_arivAdjust, 0);
        // The adjust attribute is a bit set: bit 1 sets adjustWidth and bit 2 sets adjustHeight,
        // so a value of 3 sets both and 0 sets neither.
        this.adjustWidth = (adjustVal & 1) == 1;
        this.adjustHeight = (adjustVal & 2) == 2;
        // NO_ID means no ancestor limit, and onMeasure then skips the ancestor search.
        this.parentId = a.getResourceId(R.styleable.AspectRatioImageView_arivParentId, NO_ID);
        // Both ratios default to 1, and onMeasure skips the ancestor cap when both stay 1, even if
        // an ancestor id is given.
        this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_arivWidthRatio, 1f);
        this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_arivHeightRatio, 1f);
        // Recycling returns the pooled TypedArray, so every attribute must be read before this
        // call.
        a.recycle();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int givenWidth = MeasureSpec.getSize(widthMeasureSpec);
        final int givenHeight = MeasureSpec.getSize(heightMeasureSpec);
        final int hPadding = (getPaddingLeft() + getPaddingRight());
        final int vPadding = (getPaddingTop() + getPaddingBottom());
        // These hold the content area, with padding removed, that the derived size may fill.
        double maxWidth = givenWidth - hPadding;
        double maxHeight = givenHeight - vPadding;

        // Limit the available size to a ratio of the ancestor with the configured id.
        if ((this.parentId != NO_ID) && ((widthRatio != 1.0) || (heightRatio != 1.0))) {
            // The search starts at the direct parent and climbs until it finds a view whose id
            // equals parentId.
            View parent = (View) getParent();
            while (parent != null) {
                if (parent.getId() == parentId) {
                    break;
                }
                // The window root's parent is no View: the search ends there without a match.
                parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
            }
            if (parent != null) {
                final ViewGroup.LayoutParams lp = parent.getLayoutParams();
                if (lp != null) {
                    double maxWidth2;
                    // A positive layout width is a fixed size; MATCH_PARENT and WRAP_CONTENT are
                    // negative, so the ancestor's last measured width is used instead. For
                    // example, 600 × 0.5 − 20 padding gives 280.
                    if (lp.width > 0) {
                        maxWidth2 = (lp.width * widthRatio) - hPadding;
                    } else {
                        maxWidth2 = (parent.getMeasuredWidth() * widthRatio) - hPadding;
                    }
                    double maxHeight2;
                    if (lp.height > 0) {
                        maxHeight2 = (lp.height * heightRatio) - vPadding;
                    } else {
                        maxHeight2 = (parent.getMeasuredHeight() * heightRatio) - vPadding;
                    }
                    // The cap can only shrink the space, and a non-positive cap is ignored.
                    if ((maxWidth2 > 0) && (maxWidth > maxWidth2)) {
                        maxWidth = maxWidth2;
                    }
                    if ((maxHeight2 > 0) && (maxHeight > maxHeight2)) {
                        maxHeight = maxHeight2;
                    }
                }
            }
        }

        final Drawable d = getDrawable();
        if (d != null) {
            if (adjustWidth && adjustHeight) {
                final double dw = d.getIntrinsicWidth();
                final double dh = d.getIntrinsicHeight();
                if ((dw > 0) && (dh > 0)) {
                    // Both sides scale by the smaller factor, so the whole drawable fits. For
                    // space 300×400 and a 100×50 drawable, the factors are 3 and 8, so the result
                    // is 300×150 plus padding. The absolute value keeps the factor non-negative
                    // when the padding exceeds the given size.
                    final double ratio1 = maxWidth / dw;
                    final double ratio2 = maxHeight / dh;
                    final double ratio = Math.min(Math.abs(ratio1), Math.abs(ratio2));
                    final int measuredWidth = (int) ((dw * ratio) + 0.5) + hPadding;
                    final int measuredHeight = (int) ((dh * ratio) + 0.5) + vPadding;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustWidth) {
                final double dw = d.getIntrinsicWidth();
                final double dh = d.getIntrinsicHeight();
                // Drawables without an intrinsic size report −1, which falls through to plain
                // measuring.
                if (dw > 0) {
                    // The width spec is kept, and the height follows from it. For example, a width
                    // of 300 with a 100×50 drawable gives a height of 150 plus vertical padding.
                    final int measuredHeight = (int) ((maxWidth * dh / dw) + 0.5) + vPadding;
                    super.onMeasure(widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustHeight) {
                final double dw = d.getIntrinsicWidth();
                final double dh = d.getIntrinsicHeight();
                if (dh > 0) {
                    // This mirrors the width case: the height spec is kept, and the width is
                    // derived as maxHeight × dw / dh, rounded, plus horizontal padding.
                    final int measuredWidth = (int) ((maxHeight * dw / dh) + 0.5) + hPadding;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY),
                            heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                // With no adjust flag set, measuring behaves like a plain ImageView.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
