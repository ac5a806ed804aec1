/*
 * Reads colours and resources from Android themes; the public helpers take either a context's
 * theme or a derived style theme, and all colour lookups go through one private resolver.
 */
package com.valvotia.astrofullalbum;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;

/** Colours read from the app's themes. */
public class ThemeUtils {

    /** The colour an attribute of the context's theme gives. */
    public static int resolveColor(Context context, int attr) {
        return resolveColor(context.getTheme(), attr);
    }

    private static int resolveColor(Resources.Theme theme, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs set to true, attribute references are followed to their final value.
        theme.resolveAttribute(attr, value, true);
        // A resource id means the attribute named a colour resource, which is read through the
        // theme; otherwise data holds the literal colour. An unresolved attribute leaves both at
        // 0, giving 0.
        return value.resourceId != 0 ? ResourcesCompat.getColor(theme.getResources(), value.resourceId, theme) : value.data;
    }

    /** The resource an attribute of the context's theme points at, 0 when none. */
    public static int findThemeResource(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The context's theme with the given style laid over it. */
    public static Resources.Theme loadThemeStyle(Context context, int styleRes) {
        // Builds a fresh theme from a copy of the context's, so the context's own theme is never
        // changed; force true lets the style override attributes already set.
        Resources.Theme theme = context.getResources().newTheme();
        theme.setTo(context.getTheme());
        theme.applyStyle(styleRes, true);
        return theme;
    }

    /** The text colour of a style. */
    public static int colorFromStyle(Resources.Theme style) {
        return resolveColor(style, android.R.attr.textColorPrimary);
    }

    /** The colour halfway between the given one and the style's background, for an inactive state. */
    public static int blendColor(Resources.Theme style, int color) {
        // Weights the colour and the style's colorPrimary equally, averaging each ARGB channel.
        return ColorUtils.blendARGB(color, resolveColor(style, R.attr.colorPrimary), 0.5f);
    }
}
