package com.draderen.rihannadailyoffical;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * ImageView that can derive its height from its width, its width from its
 * height, or both, using the drawable's intrinsic aspect ratio.
 * <p>
 * An optional reference view (by resource ID) defines a containing view against
 * which the width or height of this view should be bound. If specified,
 * hierarchy parents are searched for the view having the given ID and the
 * width or height is then not allowed to exceed that view's size scaled by the
 * configured width and height ratios.
 */
public class AspectRatioImageView extends ImageView {
    /**
     * Each flag is read from its own bit, so both can be set at once; onMeasure then fits the
     * drawable inside both bounds.
     */
    private final boolean measureHeightFromWidth;
    private final boolean measureWidthFromHeight;
    private final int referenceViewId;
    private final double widthRatio, heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray array = context.obtainStyledAttributes(
                attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        // Index 0 holds the measure flags: bit 1 derives the height, bit 2 the width.
        measureHeightFromWidth = ((array.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 0x01) == 0x01);
        measureWidthFromHeight = ((array.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 0x02) == 0x02);
        // -1 means no reference view. onMeasure then skips the ancestor search.
        referenceViewId        = array.getResourceId(R.styleable.AspectRatioImageView_referenceView, NO_ID);
        // Both ratios default to 1. When both stay 1, the reference view is ignored even if an ID
        // is set.
        widthRatio             = array.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
        heightRatio            = array.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);

        array.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        @SuppressWarnings("unused")
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        @SuppressWarnings("unused")
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        @SuppressWarnings("unused")
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        @SuppressWarnings("unused")
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // Padding is taken off the available size here and added back to each EXACTLY spec, so the
        // aspect ratio applies to the content area only.
        int paddingW = getPaddingLeft() + getPaddingRight();
        int paddingH = getPaddingTop() + getPaddingBottom();

        // Width and height default to requested values. These can
        // be reduced below if re-calculation from aspect ratio
        // demands it.
        double width = MeasureSpec.getSize(widthMeasureSpec) - paddingW;
        double height = MeasureSpec.getSize(heightMeasureSpec) - paddingH;

        // If a view ID has been given by which this view's width
        // and/or height is relatively measured, then don't allow
        // our measured size to exceed the size of the reference
        // view, either.
        if (referenceViewId != NO_ID && (widthRatio != 1 || heightRatio != 1)) {
            ViewParent parent = getParent();
            View refView;

            // Stops at the first ancestor whose ID matches. A parent that is not a View, such as
            // the window's root or null, ends the search with no bound applied.
            while (parent instanceof View && (refView = (View) parent) != null) {
                if (refView.getId() == referenceViewId) {
                    ViewGroup.LayoutParams lp = refView.getLayoutParams();

                    if (lp != null) {
                        // A positive layout width is used as given. MATCH_PARENT (-1) and
                        // WRAP_CONTENT (-2) fall back to the reference view's last measured width.
                        int refWidth = (lp.width > 0 ? lp.width
                                : refView.getMeasuredWidth());
                        // Example: refWidth 1000, widthRatio 0.5, paddingW 20 gives boundedWidth
                        // 480.
                        double boundedWidth = (refWidth * widthRatio) - paddingW;

                        int refHeight = (lp.height > 0 ? lp.height
                                : refView.getMeasuredHeight());
                        double boundedHeight = (refHeight * heightRatio) - paddingH;

                        // A non-positive bound, such as from a reference view measured at 0,
                        // leaves the size unchanged.
                        if (boundedWidth > 0 && width > boundedWidth) {
                            width = boundedWidth;
                        }
                        if (boundedHeight > 0 && height > boundedHeight) {
                            height = boundedHeight;
                        }
                    }
                    break;
                }
                else {
                    parent = refView.getParent();
                }
            }
        }

        Drawable d = getDrawable();

        if (d != null) {
            if (measureHeightFromWidth && measureWidthFromHeight) {
                // If both flags are set, scale the view as large
                // as possible without overflowing either bound.
                double intrinsicWidth = d.getIntrinsicWidth();
                double intrinsicHeight = d.getIntrinsicHeight();

                // A drawable without an intrinsic size reports -1 and falls through to default
                // measuring.
                if (intrinsicWidth > 0 && intrinsicHeight > 0) {
                    // Example: bounds 400x300 and a 200x100 drawable give scale min(2, 3) = 2, so
                    // the view becomes 400x200.
                    double scale = Math.min(Math.abs(width / intrinsicWidth),
                            Math.abs(height / intrinsicHeight));

                    // Adding 0.5 before the int cast rounds to the nearest pixel.
                    width = intrinsicWidth * scale + 0.5;
                    height = intrinsicHeight * scale + 0.5;

                    super.onMeasure(
                        MeasureSpec.makeMeasureSpec((int) (width) + paddingW, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec((int) (height) + paddingH, MeasureSpec.EXACTLY));

                    return;
                }
            }
            else if (measureHeightFromWidth) {
                double w = d.getIntrinsicWidth();

                if (w > 0) {
                    // Example: width 300 and a 600x400 drawable give 0.5 + 200 = 200.5, cast to
                    // 200. The width spec passes through unchanged.
                    height = 0.5 + width * d.getIntrinsicHeight() / w;

                    super.onMeasure(widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec((int) (height) + paddingH, MeasureSpec.EXACTLY));

                    return;
                }
            }
            else if (measureWidthFromHeight) {
                double h = d.getIntrinsicHeight();

                if (h > 0) {
                    // Mirrors the height case: width = height * intrinsicWidth / intrinsicHeight,
                    // rounded, with the height spec passed through.
                    width = 0.5 + height * d.getIntrinsicWidth() / h;

                    super.onMeasure(
                        MeasureSpec.makeMeasureSpec((int) (width) + paddingW, MeasureSpec.EXACTLY),
                        heightMeasureSpec);

                    return;
                }
            }
            else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
        }

        // Reached when the drawable is null or its intrinsic size is unusable for the chosen mode.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
