/*
 * Fixed answers for the cache switches: each method always returns true and reads nothing, so
 * there is no stored setting to change.
 */
package com.valvotia.astrofullalbum;

/** The app's download cache settings. They are fixed: the app has no settings screen. */
public class CacheSettings {
    /** Downloading to, and deleting from, the cache is allowed. */
    public static boolean canDownload() {
        return true;
    }

    /** Downloaded files are kept in the cache. */
    public static boolean cacheOnWifiOnly() {
        return true;
    }

    /** Queued tracks are downloaded without being asked again. */
    public static boolean autoCacheEnabled() {
        return true;
    }
}
