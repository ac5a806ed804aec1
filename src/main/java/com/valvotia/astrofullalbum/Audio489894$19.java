package com.valvotia.astrofullalbum;

import android.widget.Toast;

/**
 * Keeps only the activity; no track info fields are touched.
 */
final class Audio489894$19 implements Runnable {
    final Audio489894 audio;
    
     
	Audio489894$19(Audio489894 playListActivity) {
    	this.audio = playListActivity;
    }
    
    /**
     * Removes the dialog and tells the user the track info could not be fetched.
     */
    @Override
    public final void run() {
        
        audio.removeDialog(3);
        // Toast.makeText needs a thread with a Looper, so this Runnable has to run on the UI
        // thread.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
 

    }
};
