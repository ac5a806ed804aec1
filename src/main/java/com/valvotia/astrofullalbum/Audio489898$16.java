/*
 * Listener bound to one activity and item: a resolved stream is shown through the activity, while
 * a path result only matters for certain error codes.
 */
package com.valvotia.astrofullalbum;

final class Audio489898$16 implements StreamInfoTask.LoadListener {
    final Audio489898 activity;
    final AudioItem item;
    
    Audio489898$16(final Audio489898 activity, 
            final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackResolved(final StreamInfo streamInfo) {
        activity.showTrackInfo(item,
                    streamInfo);
    }
    
    @Override
    public final void onPathResolved(final String html, final int err) {
        // Only err -3 or -1 keeps the returned HTML in lastBadHtml; any other code, including
        // success, leaves the previous value untouched.
        if ((err == -3) || (err == -1)) {
          activity.lastBadHtml = html;
      }
    }
  }
