package com.valvotia.astrofullalbum;

import android.app.PendingIntent;

/** What a bound client asks of the download cache. */
public interface AudioCacheApi {
    /** Downloads uri into the cache; true when it runs, is pending or is already cached. */
    boolean startDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent autoPlayIntent);

    /** Stops a queued or running download of uri. */
    void cancelDownload(String uri);
}
