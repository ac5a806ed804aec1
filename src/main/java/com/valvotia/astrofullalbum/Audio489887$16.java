package com.valvotia.astrofullalbum;

/**
 * Internal helper class that implements the default StreamInfoTask
 * LoadListener behavior.
 */
final class Audio489887$16 implements StreamInfoTask.LoadListener {
    /**
     * Outer instance.
     */
    final Audio489887 activity;

    /**
     * Item whose track info is being loaded.
     */
    final AudioItem item;

    /**
     * Keeps the activity and item so the callbacks can report back for this item.
     */
    Audio489887$16(final Audio489887 outer,
            final AudioItem newItem) {
        activity = outer;
        item = newItem;
    }

    @Override
    public final void onTrackResolved(final StreamInfo result) {
        activity.showTrackInfo(item, result);
    }

    @Override
    public final void onPathResolved(final String html,
            final int errorStatusCode) {
        // only these two result codes keep the HTML
        switch (errorStatusCode) {
        // Any other code leaves lastBadHtml untouched, so it keeps the HTML from the most recent
        // -3 or -1 result.
        case -3:
        case -1:
            activity.lastBadHtml = html;
            break;

        default:
            break;
        }
    }
}
