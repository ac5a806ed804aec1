package com.valvotia.astrofullalbum;

import android.widget.Toast;

/**
 * Internal helper class that implements the default implementation
 * for when an error occurs loading the track info.
 */
final class Audio489887$19 implements Runnable {
    /**
     * Outer instance.
     */
    final Audio489887 activity;

    Audio489887$19(final Audio489887 outer) {
        activity = outer;
    }

    @Override
    public final void run() {
        // Removes the same dialog the success paths remove, so this path does not leave it open.
        activity.removeDialog(3);
        Toast.makeText(activity,
            R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG).show();
    }
}
