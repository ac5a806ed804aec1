/*
 * Checks how AspectRatioImageView sizes itself from its drawable's 2:1 shape and from a fraction
 * of a parent's width. The measure helper builds the view from attributes in a started activity
 * and gives it a 200x100 bitmap. It places the view in a FrameLayout whose layout params are
 * 400x400, measures it with an exact 300x300 spec and returns it, so each test only reads the
 * measured size.
 */
package com.valvotia.astrofullalbum;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    /** Measures a view with a 200x100 drawable inside a 400x400 parent with the given attributes. */
    private static AspectRatioImageView measure(String match, String widthRatio, String parentId) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Robolectric.AttributeSetBuilder builder = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.matchDimensions, match);
        if (widthRatio != null) builder.addAttribute(R.attr.parentWidthRatio, widthRatio);
        if (parentId != null) builder.addAttribute(R.attr.parentViewId, parentId);
        AttributeSet attrs = builder.build();
        FrameLayout parent = new FrameLayout(activity);
        // This id is what the "@android:id/content" reference passed as parentViewId points to, so
        // the view can find this layout as the parent it takes its ratio from.
        parent.setId(android.R.id.content);
        // The parent itself is never measured; the ratio test expects 0.5 of this 400 width.
        parent.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        view.setImageDrawable(new BitmapDrawable(activity.getResources(),
                Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        parent.addView(view);
        // Both sides get an exact 300, so the matched side starts at 300 and the other side
        // follows the drawable's shape.
        int spec = View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY);
        view.measure(spec, spec);
        return view;
    }

    @Test
    public void matchWidthFollowsTheDrawableRatio() {
        AspectRatioImageView view = measure("width", null, null);
        // Width stays at 300 and the 2:1 drawable gives 300 / 2 = 150.
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void matchHeightFollowsTheDrawableRatio() {
        AspectRatioImageView view = measure("height", null, null);
        // Height stays at 300, so width becomes 300 × 2 = 600, beyond the 300 spec.
        assertEquals(600, view.getMeasuredWidth());
    }

    @Test
    public void parentRatioLimitsTheSize() {
        AspectRatioImageView view = measure("width|height", "0.5", "@android:id/content");
        // 0.5 of the parent's 400 gives width 200, and the 2:1 drawable then gives height 100.
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());
    }

    @Test
    public void missingParentIdLeavesTheRatioUnused() {
        AspectRatioImageView view = measure("width|height", "0.5", null);
        // Without parentViewId the ratio is not applied, so the result matches plain width
        // matching: 300 by 150.
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }
}
