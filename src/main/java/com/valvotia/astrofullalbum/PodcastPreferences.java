/*
 * Always reports the streaming player type, whatever context is passed in.
 */
package com.valvotia.astrofullalbum;

import android.content.Context;

/** The app's fixed player settings. */
public class PodcastPreferences {
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
