package com.valvotia.astrofullalbum;

import android.widget.Toast;

final class TrackErrorRunnable implements Runnable {

    final Audio489895 audio;

    /**
     * Constructor.
     * 
     * @param audio the parent Activity
     */
    TrackErrorRunnable(Audio489895 audio) {
        this.audio = audio;
    }

    /**
     * Closes the progress dialog and shows a Toast saying that the track info
     * could not be got.
     */
    @Override
    public final void run() {
        // Closes the progress dialog. The activity is used as the Toast's context.
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
