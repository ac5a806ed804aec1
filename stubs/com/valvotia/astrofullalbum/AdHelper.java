/*
 * Only hides the container when one is given, and refresh does nothing.
 */
package com.valvotia.astrofullalbum;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/** Stand-in for the ad service, which is not rebuilt here: it shows no ad and lets the screens run. */
public class AdHelper {
    public static void loadAd(Activity activity, LinearLayout container) {
        if (container != null)
            container.setVisibility(View.GONE);
    }

    public static void refresh() {
    }
}
