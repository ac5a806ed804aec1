/*
 * Measures an ImageView so that its content area keeps the drawable's width-to-height proportion.
 * The constructor reads the attributes once into final fields: which dimensions follow the
 * drawable, an optional ancestor id, and width and height ratios. onMeasure then works in three
 * steps. It removes padding from the incoming spec sizes, caps them by a fraction of the named
 * ancestor's size, and derives the matched dimension or dimensions from the drawable's intrinsic
 * size. It passes the result to ImageView.onMeasure as EXACTLY specs with the padding added back.
 */
package com.valvotia.astrofullalbum;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * ImageView that corrects the image aspect ratio when its width and/or height
 * is matched to the drawable. It is also possible to specify a parent width
 * ratio and a parent height ratio. The parent view ID must be specified if
 * ratios other than 1.0 are expected.
 */
public class AspectRatioImageView extends ImageView {

    /**
     * Defaults to -1 when the attribute is absent, and -1 turns the ancestor cap off entirely.
     */
    private final int parentViewId;
    private final boolean matchWidth;
    private final boolean matchHeight;
    /**
     * Both ratios default to 1.0, and the ancestor cap is applied only when at least one of them
     * differs from 1.0.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        // Delegates with defStyle 0, so only the XML attributes and the theme supply values.
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Attributes are read by their R.styleable.AspectRatioImageView_* indices.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // A bit set: 1 matches width, 2 matches height, 3 matches both, and the default 0 leaves
        // plain ImageView measuring.
        final int matchValues = a.getInt(R.styleable.AspectRatioImageView_matchDimensions, 0);
        matchWidth = ((matchValues & 0x01) == 0x01);
        matchHeight = ((matchValues & 0x02) == 0x02);
        parentViewId = a.getResourceId(R.styleable.AspectRatioImageView_parentViewId, -1);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_parentWidthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_parentHeightRatio, 1.0f);
        // Must come after every read, because the TypedArray cannot be used once it is recycled.
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int padWidth = getPaddingLeft() + getPaddingRight();
        final int padHeight = getPaddingTop() + getPaddingBottom();
        // The spec mode is not consulted, so the content size comes from the spec size whether the
        // mode is EXACTLY, AT_MOST or UNSPECIFIED.
        double desiredWidth = MeasureSpec.getSize(widthMeasureSpec) - padWidth;
        double desiredHeight = MeasureSpec.getSize(heightMeasureSpec) - padHeight;

        //---------------------------------
        // Set desired dimensions based on parent view ratios.
        //---------------------------------
        if (parentViewId != -1) {
            // With both ratios at 1.0 the ancestor search is skipped, even when an id was given.
            if (widthRatio != 1.0 || heightRatio != 1.0) {
                View viewParent = null;
                // Walks upward from the direct parent and stops at the first ancestor whose id
                // matches, or at the first non-View parent.
                ViewParent p = getParent();
                // The root of the hierarchy is not a View, so stop there
                while (p instanceof View) {
                    View pView = (View) p;
                    if (pView.getId() == parentViewId) {
                        viewParent = pView;
                        break;
                    }
                    p = pView.getParent();
                }
                if (viewParent != null) {
                    ViewGroup.LayoutParams lp = viewParent.getLayoutParams();
                    if (lp != null) {
                        int parentWidth;
                        int parentHeight;
                        // A positive layout size is a fixed pixel value; MATCH_PARENT (-1) and
                        // WRAP_CONTENT (-2) fall back to the last measured size, which is 0 before
                        // the ancestor's first measure.
                        if (lp.width > 0)
                            parentWidth = lp.width;
                        else
                            parentWidth = viewParent.getMeasuredWidth();
                        if (lp.height > 0)
                            parentHeight = lp.height;
                        else
                            parentHeight = viewParent.getMeasuredHeight();
                        // Example: ancestor 1000 px wide, widthRatio 0.5 and 20 px horizontal
                        // padding give a cap of 480, so a desired width of 700 becomes 480 and one
                        // of 300 stays.
                        double pWid = parentWidth * widthRatio - padWidth;
                        double pHgt = parentHeight * heightRatio - padHeight;
                        // The cap only ever lowers a dimension; a cap of zero or less, as from an
                        // unmeasured ancestor, is ignored.
                        if (pWid > 0 && desiredWidth > pWid)
                            desiredWidth = pWid;
                        if (pHgt > 0 && desiredHeight > pHgt)
                            desiredHeight = pHgt;
                    }
                }
            }
        }

        //---------------------------------
        // Set desired dimensions based on the drawable's intrinsic dimensions.
        //---------------------------------
        Drawable d = getDrawable();
        if (d != null) {
            if (matchWidth && matchHeight) {
                final double iw = d.getIntrinsicWidth();
                final double ih = d.getIntrinsicHeight();
                // A drawable without an intrinsic size reports -1, so it falls back to default
                // measuring.
                if (iw > 0 && ih > 0) {
                    // The smaller scale factor makes the image fit both limits. Example: desired
                    // 400x400 with intrinsic 200x100 gives factors 2 and 4, so the result is
                    // 400x200. Math.abs keeps the factor non-negative when padding exceeds the
                    // spec size.
                    final double ratio = Math.min(
                            Math.abs(desiredWidth/iw),
                            Math.abs(desiredHeight/ih)
                    );
                    desiredWidth = iw * ratio;
                    desiredHeight = ih * ratio;
                    // Adding 0.5 and then casting rounds non-negative sizes to the nearest pixel;
                    // padding is added back because specs include it.
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec((int)(desiredWidth+0.5) + padWidth, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int)(desiredHeight+0.5) + padHeight, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (matchWidth) {
                final double iw = d.getIntrinsicWidth();
                if (iw > 0) {
                    final int ih = d.getIntrinsicHeight();
                    // Height follows the width: intrinsic 300x200 at a desired width of 600 gives
                    // 400, and the width spec passes through unchanged.
                    desiredHeight = ih * desiredWidth / iw;
                    super.onMeasure(
                            widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec((int)(0.5 + desiredHeight) + padHeight, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (matchHeight) {
                final double ih = d.getIntrinsicHeight();
                if (ih > 0) {
                    final int iw = d.getIntrinsicWidth();
                    // Width follows the height: intrinsic 300x200 at a desired height of 100 gives
                    // 150, and the height spec passes through unchanged.
                    desiredWidth = iw * desiredHeight / ih;
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec((int)(0.5 + desiredWidth) + padWidth, MeasureSpec.EXACTLY),
                            heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else {
                // No match flag is set, so the drawable has no effect on the size.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            //---------------------------------
            // There is no image set, use defaults.
            //---------------------------------
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
