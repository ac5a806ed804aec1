package com.valvotia.astrofullalbum;

import android.widget.Toast;

/** Runnable that displays a non-blocking error message.
*/
final class Audio489897$19 implements Runnable {
    /** Creates the runnable that displays a non-blocking error message.
     * @param anAudio489897 Activity showing the message.
     */
    Audio489897$19(final Audio489897 anAudio489897) {
        outer = anAudio489897;
    }

    @Override
    public final void run() {
        // Removes dialog 3 like the other track-info handlers, then shows a toast instead of
        // dialog 2.
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }

    final Audio489897 outer;
}
