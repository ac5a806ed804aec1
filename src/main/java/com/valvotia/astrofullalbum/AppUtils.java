/*
 * Gives the app's label resource as the station id and that string as the station name. An id of 0
 * or less, as when the label has no resource, gives an empty name.
 */
package com.valvotia.astrofullalbum;

import android.content.Context;

/** The station is the app itself: its id is the resource of the app's name. */
public class AppUtils {
    public static int getStationId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getStationName(Context context, int stationId) {
        return stationId > 0 ? context.getString(stationId) : "";
    }
}
