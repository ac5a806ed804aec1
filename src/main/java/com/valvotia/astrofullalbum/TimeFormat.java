/*
 * Formats milliseconds as minutes and zero-padded seconds, truncating; 90500 gives 1:30 and
 * 3600000 gives 60:00.
 */
package com.valvotia.astrofullalbum;

import java.util.Locale;

/** Formats a time in ms as m:ss. */
public class TimeFormat {
    public static String format(int ms) {
        int seconds = ms / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
